/*
 * Ranged attack type named "range": its attack modifier is the creature's Dexterity modifier, as
 * with finesse and thrown.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

public class CreatureAttackType_Range implements CreatureAttackType {

	@Override
	public String declareName() {
		return "range";
	}

	@Override
	public int resolveAttackModifier(CreatureTemplate creature) {
		return creature.accessAbilityMod(D20Rules.Ability.DEX);
	}

}
