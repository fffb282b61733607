/*
 * Thrown attack type named "thrown": like range, it takes its attack modifier from Dexterity, not
 * from Strength as melee does.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

public class CreatureAttackType_Thrown implements CreatureAttackType {

	@Override
	public String declareName() {
		return "thrown";
	}

	@Override
	public int resolveAttackModifier(CreatureTemplate creature) {
		return creature.accessAbilityMod(D20Rules.Ability.DEX);
	}

}
