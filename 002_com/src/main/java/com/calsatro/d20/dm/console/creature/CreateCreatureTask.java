/*
 * Adds creature templates to the DM's stored creatures, renaming each one whose name and module
 * name clash with a stored creature. It then refreshes the creature library once with the new
 * references. The constructor does this on a background task behind a blocker, and the static
 * method can be called directly from any thread other than the event thread.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateCreatureTask extends BlockerControl {
	private final DM _dm;
	private final CreatureTemplate _template;
	private final BlockerView _blocker;

	/**
	 * The work starts as soon as the object is constructed; reportIfExists is stored in _flag and
	 * passed on to addCreatures.
	 */
	public CreateCreatureTask(DM dm, CreatureTemplate template, BlockerView blocker, boolean reportIfExists) {
		super("CreateMapTask", "Creating...", blocker, false);
		_dm = dm;
		_template = template;
		_blocker = blocker;
		_flag = reportIfExists;
		startThread();
	}

	/**
	 * @return a name that, together with the template's module name, is not yet among the DM's stored creatures
	 */
	private static String uniqueName(DM dm, CreatureTemplate creatureTemplate) throws UserVisibleException{
		String originalName = creatureTemplate.getName();
		String newCandidateName = originalName;
		String newCandidateModuleName = creatureTemplate.getModuleName();

		List<StoredCreatureTemplateReference> creaturesInDM = dm.accessStoredCreatures();
		int safetyNet = 0;
		// The first round checks the original name, and each later round tries the name plus the
		// round count: if "Goblin" is taken, "Goblin 1" is tried, then "Goblin 2". After 1000
		// rounds the failure is logged and the last candidate is returned.
		while (safetyNet++ < 1000) {
			boolean unique = true;
			for (StoredCreatureTemplateReference creature : creaturesInDM) {
				if (creature.getCreatureName().equals(newCandidateName) &&
						creature.getCreatureModuleName().equals(newCandidateModuleName)) {
					unique = false;
					break;
				}
			}

			if (unique) {
				return newCandidateName;
			} else{
				newCandidateName = creatureTemplate.getName() + " " + Integer.toString(safetyNet);
			}
		}

		LoggingManager.severe(CreateCreatureTask.class, "Gave up trying to find unique name");

		return newCandidateName;
	}

	public static void addCreatures(DM dm, List<CreatureTemplate> creatureTemplates, boolean isFlagged) throws UserVisibleException {
		// Throws if called on the event thread.
		D20LF.throwIfEventThread();
		
		Set<StoredCreatureTemplateReference> newCreatures = new HashSet<StoredCreatureTemplateReference>();
		for (CreatureTemplate creatureTemplate : creatureTemplates) {
			// The caller's template object itself is renamed before it is wrapped and stored.
			creatureTemplate.setName(uniqueName(dm, creatureTemplate));
			StoredCreatureTemplateReference newCreature = new StoredCreatureTemplateReference(creatureTemplate);
			dm.addStoredCreature(newCreature);
			newCreatures.add(newCreature);
		}
			
		// One refresh for the whole batch, after every creature has been added.
		Console_CreatureLibrary.refresh(dm, newCreatures);
	}

	
	private final boolean _flag;

	/**
	 * A UserVisibleException is shown as an error over the blocker that covered the task.
	 */
	@Override
	protected void work() {
		try {
			addCreatures(_dm, Collections.singletonList(_template), _flag);
		} catch (UserVisibleException uve) {
			D20LF.Dlg.showError(_blocker, uve);
		}
	}
}
