/*
 * Stores creature templates in the DM's creature library, giving each a name that does not clash
 * with a stored creature of the same module, or overwriting the clashing entry when the user
 * confirms. The constructor assigns its fields and then calls startThread; work() passes its
 * single template to addCreatures and shows any UserVisibleException as an error dialog in the
 * view. For each template, addCreatures asks findUniqueName for a free name. findUniqueName
 * returns that name, or throws OverwriteException carrying the matched stored reference. Every
 * reference added or overwritten is collected and handed to the creature library console's refresh
 * once all templates succeed.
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

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CreateCreatureTask extends BlockerControl {
	private static final Logger LOG = Logger.getLogger(CreateCreatureTask.class);

	private final DM dm;
	private final CreatureTemplate template;
	private final BlockerView view;
	private final boolean reserved;
	private final boolean confirmOverwrite;

	public CreateCreatureTask(DM dm, CreatureTemplate ct, BlockerView bv, boolean reserved, boolean confirmOverwrite) {
		super("CreateMapTask", "Creating...", bv, false);
		this.dm = dm;
		this.template = ct;
		this.view = bv;
		this.reserved = reserved;
		this.confirmOverwrite = confirmOverwrite;
		// Called last so every field is assigned before the task's work can begin.
		startThread();
	}

	/**
	 * Checks the template's name against every stored creature with the same module and retries
	 * with a numeric suffix on each clash, e.g. "Goblin" clashing becomes "Goblin 1", then "Goblin
	 * 2". When showConfirmation is set and the user accepts overwriting, it throws
	 * OverwriteException with the matching reference instead. If the user declines, the rename
	 * search continues.
	 */
	@SuppressWarnings("unchecked")
	private static String findUniqueName(DM dm, CreatureTemplate template, boolean showConfirmation) throws OverwriteException, UserVisibleException {
		String creatureName = template.getName();
		String moduleName = template.getModuleName();
		
		//See if there are any existing Creatures that match this name/module combo
		List<StoredCreatureTemplateReference> all = dm.accessStoredCreatures();

		// The post-increment inside the condition makes the first suffix 1, and caps the search at
		// 1000 passes.
		int ii = 0;
		while (ii++ < 1000) {

			boolean nameOK = true;
			for(StoredCreatureTemplateReference ref : all) {
				if (ref.getCreatureName().equals(creatureName) && ref.getCreatureModuleName().equals(moduleName)) {
					nameOK = false;
					if (showConfirmation) {
						String message = MessageFormat.format(
								"A Creature already exists with the same name and module.\n\nName: {0}\nModule: {1}\n\nOverwrite the existing Creature?",
								creatureName,
								moduleName);
						if (D20LF.Dlg.showConfirmation(dm.accessFrame(), message))
							throw new OverwriteException(ref);
					}
					// Only the first matching entry matters; later ones would produce the same
					// outcome.
					break;
				}
			}
			if (nameOK) {
				return creatureName;
			} else {
				// The suffix is always appended to the template's original name, so names never
				// grow like "Goblin 1 2".
				creatureName = template.getName()  + " " + Integer.toString(ii);
			}
		}
		//if we get here something is wrong, just return the last name tried
		LoggingManager.severe(CreateCreatureTask.class, "Gave up trying to find unique name");
		return creatureName;
	}

	/**
	 * Must not run on the Swing event thread. findUniqueName may block on a confirmation dialog
	 * for each clashing template. Each template is renamed in place before it is wrapped and
	 * stored.
	 */
	public static void addCreatures(DM dm, List<CreatureTemplate> ct, boolean reserved, boolean showConfirmation) throws UserVisibleException {
		D20LF.throwIfEventThread();

		// Collects every reference that was added or overwritten, so the library view refreshes
		// exactly those entries.
		Set<StoredCreatureTemplateReference> touched = new HashSet<StoredCreatureTemplateReference>();

		for (CreatureTemplate t : ct) {
			try {
					t.setName(findUniqueName(dm, t, showConfirmation));
					StoredCreatureTemplateReference ref = new StoredCreatureTemplateReference(t);
					dm.addStoredCreature(ref);
					touched.add(ref);
			} catch (OverwriteException oe) {
				// Overwrite path: the existing stored entry takes the new template and is
				// committed. A commit failure is logged and rethrown, which skips the remaining
				// templates and the final refresh.
				StoredCreatureTemplateReference existing = oe.peekRef();
				existing.assignTemplate(t);
				try {
					existing.commit(true);
				} catch (Exception exc) {
					LOG.error("Failed to commit ref: "+existing, exc);
					throw new UserVisibleException("Failed to overwrite the Creature '" + t.getName() + "'.", exc).seeLog();
				}
				touched.add(existing);
			}
		}

		Console_CreatureLibrary.refresh(dm, touched);
	}

	@Override
	protected void work() {
		try {
			addCreatures(dm, Collections.singletonList(template), reserved, confirmOverwrite);
		} catch (UserVisibleException e) {
			D20LF.Dlg.showError(view, e);
		}
	}

	/**
	 * Checked exception used as a signal, carrying the matched stored reference from
	 * findUniqueName back to addCreatures.
	 */
	final static class OverwriteException extends Exception {
		private final StoredCreatureTemplateReference reference;

		private OverwriteException(StoredCreatureTemplateReference storedCreature) {
			reference = storedCreature;
		}

		StoredCreatureTemplateReference peekRef() {
			return reference;
		}
	}
}
