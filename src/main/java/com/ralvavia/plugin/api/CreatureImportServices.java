package com.ralvavia.plugin.api;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.game.spell.SpellBinder;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;

/**
 * What the application offers an ImportCreaturePlugin while it imports.
 */
public interface CreatureImportServices {
	void addCreatures(List<CreatureTemplate> targets);

	/**
	 * Asks the user for the files to import, filtered by the plug-in's file filter; empty when the
	 * user cancels.
	 */
	List<File> chooseFiles(ImportCreaturePlugin plugin);

	CreatureClassBinder accessClasses();

	SkillBinder accessSkills();

	SpellBinder accessSpells();

	/**
	 * The component to show dialogs over.
	 */
	JComponent accessAnchor();

	ImageImportService accessImageService();
}
