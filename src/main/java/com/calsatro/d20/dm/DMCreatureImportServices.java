/*
 * Gives creature-import plugins access to the running DM: adding creatures, choosing files, the
 * class, skill and spell binders, and the component that dialogs attach to. The DM itself serves
 * as the image import service. Each method delegates to the DM or its dialogs. A
 * UserVisibleException while adding creatures is shown in an error dialog instead of reaching the
 * plugin.
 */
package com.calsatro.d20.dm;

import com.ralvavia.plugin.api.CreatureImportServices;
import com.ralvavia.plugin.api.ImageImportService;
import com.ralvavia.plugin.api.ImportCreaturePlugin;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.calsatro.d20.dm.console.creature.CreateCreatureTask;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * Adapts the DM interface for Creature Import related functions.
 */
public final class DMCreatureImportServices implements CreatureImportServices{
	private final DM dm;
	public DMCreatureImportServices(DM dm){
		this.dm = dm;
	}


	@Override
	public void addCreatures(List<CreatureTemplate> targets) {
		try {
			// A UserVisibleException is logged with the full target list and its message shown
			// over the blocker view, so the plugin sees a normal return for that failure.
			CreateCreatureTask.addCreatures(dm, targets, false, true);
		} catch (UserVisibleException uve) {
			LoggingManager.warn(DMCreatureImportServices.class, "Failed to addCreatures: "+ObjectLibrary.formatList(targets, ", "), uve);
			D20LF.Dlg.showError(dm.accessAppBlockerView(), uve.getMessage());
		}
	}

	@Override
	public List<File> chooseFiles(ImportCreaturePlugin plugin) {
		List<File> files=new ArrayList<>();
		try {
			FileFilterForExtension pff=plugin.getPluginFileFilter();
			// The plugin's class name and file filter drive the dialog, and the filter's extension
			// is passed alongside.
			File[] res=D20LF.Dlg.showFileMultiOpen(dm, dm.accessAppBlockerView(), plugin.getClass().getName(), pff.getExtension(), "Import", pff);
			for (File file : res)
				files.add(file);
			return files;
		} catch (UserCancelledException e) {
			// Cancelling yields an immutable empty list, while a completed choice yields a mutable
			// ArrayList, so callers should not add to the result.
			return Collections.emptyList();
		}
	}
	
	@Override
	public CreatureClassBinder accessClasses() {
		return dm.accessBinder_CreatureClass();
	}
	
	@Override
	public SkillBinder accessSkills() {
		return dm.accessBinder_Skill();
	}
	
	@Override
	public SpellBinder accessSpells() {
		return dm.accessBinder_Spell();
	}

	@Override
	public JComponent accessAnchor() {
		return dm.accessAppBlockerView();
	}


	@Override
	public ImageImportService accessImageService() {
		// DM implements ImageImportService, so the same DM instance is handed out.
		return dm;
	}
}
