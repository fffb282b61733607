/*
 * Holds a creature's skills as an array that may be null, and sums their ranks. accessSkillByName
 * returns the creature's own skill when present. Otherwise it returns a fresh skill spawned from
 * the installed templates, and if the skill is not installed, a placeholder.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class CreatureTemplate_Skills implements Serializable {

	private GenericSkill[] skills = null;

	public void setSkills(final GenericSkill[] skills) {
		// Every skill passes through SkillBinder.MOVEMENT_SILENTLY.process before the array is
		// stored.
		if (null != skills)
			for (GenericSkill skill : skills) {
				SkillBinder.MOVEMENT_SILENTLY.process(skill);
			}
		this.skills = skills;
	}

	public GenericSkill[] getSkills() {
		return this.skills;
	}

	public GenericSkill accessSkillByName(final String name, final AbstractApp app) {
		GenericSkill foundSkill = null;
		if (null != skills) {
			for (int i = 0; i < skills.length; i++) {
				if (name.equals(skills[i].getName())) {
					foundSkill = skills[i];
					break;
				}
			}
		}
		// The spawned skill or placeholder is not added to this creature's array, so changes made
		// to it are not kept here.
		if (foundSkill == null) {
			SkillBinder binder = app.accessBinder_Skill();
			GenericSkillTemplate[] skillList = binder.accessSkills();
			Map<String, GenericSkillTemplate> nameToSkillMap = SkillBinder.mapSkillTemplates(skillList);
			GenericSkillTemplate gst = nameToSkillMap.get(name);

			if (gst == null) {
				LoggingManager.info(CreatureTemplate_Skills.class, "Skill " + name + " is not installed");
				GenericSkill missingSkill = new GenericSkill("Missing skill: " + name, (byte) 3, null);
				return missingSkill;
			}
			return gst.spawn();
		}
		return foundSkill;
	}

	/**
	 * Adds up ranks across all stored skills; the result is 0 when no skills are set.
	 */
	public int countRanks() {
		int count = 0;
		if (null != skills) {
			for (GenericSkill gs : skills) {
				count += gs.getRanks();
			}
		}
		return count;
	}

}
