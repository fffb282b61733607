/*
 * Decides whether a creature is alive, disabled, dying or dead from its hit points and one chosen
 * ability score. It also offers a combo box to pick that ability.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class DeathCondition_Ability extends DeathConditionRule {
	public static final String NAME = "-Ability";
	
	private byte ability = 2;
	
	public byte getAbility() {
		return this.ability;
	}
	
	/**
	 * An id that is not in D20Rules.Ability.IDS is logged and replaced by 2, the field's default.
	 */
	public void setAbility(byte abil) {
		boolean isLegal = false;
		for(byte candidate : D20Rules.Ability.IDS) {
			if(candidate == abil) {
				isLegal = true;
				break;
			}
		}
		if(!isLegal) {
			LoggingManager.severe(DeathCondition_Ability.class, "Prevented illegal ability ID: " + abil);
			this.ability = 2;
		}
		else this.ability = abil;
	}
	
	@Override
	public DeathCondition resolve(AbstractApp<?> decorator, int currentHP, CreatureTemplate templateIn) {
		if(currentHP > 0) return DeathCondition.Alive;
		else {
			byte conScore = templateIn.getAbility(ability);
			
			// The checks run in order. A creature without the score is dead at 0 HP or below; at
			// exactly 0 it is disabled; above minus the score it is dying, or disabled with
			// Diehard; otherwise it is dead. With a score of 12, -5 HP gives Dying and -12 gives
			// Dead.
			if(conScore == CreatureTemplate.NO_ABILITY)
				return DeathCondition.Dead;
			else if(currentHP == 0)
				return DeathCondition.Disabled;
			else if(currentHP > -conScore) 
				return templateIn.getFeats().hasFeat_Diehard() ? DeathCondition.Disabled : DeathCondition.Dying;
			else return DeathCondition.Dead;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected JComponent buildContent() {
		final JComboBox comboAbilities = D20LF.Spcl.combo(D20Rules.Ability.NAMES);
		comboAbilities.setSelectedItem(D20Rules.Ability.getName(this.ability));
		
		class SelectionAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The combo's index becomes the ability id, so NAMES must be in the same order as
				// the ids. Listeners are told after each change.
				DeathCondition_Ability.this.ability = (byte)comboAbilities.getSelectedIndex();
				DeathCondition_Ability.this.notifyListener();
			}
		};
		
		comboAbilities.addActionListener(new SelectionAction());
		return comboAbilities;
	}

}
