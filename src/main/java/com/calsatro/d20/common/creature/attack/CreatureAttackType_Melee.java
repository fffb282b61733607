/*
 * Melee attack type named "melee": its attack modifier is the creature's Strength modifier, the
 * only type here that uses Strength.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

public class CreatureAttackType_Melee implements CreatureAttackType {

	@Override
	public String declareName() {
		return "melee";
	}

	@Override
	public int resolveAttackModifier(CreatureTemplate creature) {
		return creature.accessAbilityMod(D20Rules.Ability.STR);
	}

}
