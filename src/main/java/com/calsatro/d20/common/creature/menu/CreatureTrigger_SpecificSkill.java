/*
 * Rolls a named skill for every selected creature. The trigger is bound to the given keystroke,
 * while the menu can show a different accelerator built from fakeKey. The upper target bound is
 * lifted, so any number of creatures from one upward can roll together.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class CreatureTrigger_SpecificSkill extends CreatureTrigger_Abstract{
	
	private JMenuItem menuItem;
	
	public CreatureTrigger_SpecificSkill(AbstractApp app, String skillName, KeyStroke KS, char fakeKey) {
		super(skillName, KS, app);		
		// This must run after super, whose constructor sets the accelerator to KS; afterwards the
		// displayed accelerator is fakeKey, except on Mac.
		overrideAccelerator(fakeKey);
		this.skillName = skillName;
		assignMaxTargetsToCeiling();
	}

	public void attachMenuItem(JMenuItem menuItem) {
		this.menuItem = menuItem;
	}

	private String skillName;
	
	public void setSkillName(String skillName) {
		D20LF.throwIfNotEventThread();
		this.skillName = skillName;
		// The attached menu item, if any, is relabelled so the menu matches the skill that will be
		// rolled.
		if(null!=this.menuItem) this.menuItem.setText(skillName);
	}
	
	@Override
	protected void trigger(AbstractCreatureInPlay[] cips) {
		D20LF.throwIfNotEventThread();
		AbstractApp app = accessApp();
		for(int i=0;i<cips.length;i++){
			// The skill is looked up by name at trigger time, so a later setSkillName changes what
			// subsequent rolls use.
			GenericSkill skill = cips[i].getTemplate().getSkills().accessSkillByName(this.skillName, app);
			app.useAsSkillRollListener(cips[i]).recognizeSkillRoll(skill);
		}			
	}	
}
