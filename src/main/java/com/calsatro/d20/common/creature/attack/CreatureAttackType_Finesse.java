/*
 * Finesse attack type named "finesse": its attack modifier is the creature's Dexterity modifier
 * rather than its Strength modifier.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

public class CreatureAttackType_Finesse implements CreatureAttackType {

	@Override
	public String declareName() {
		return "finesse";
	}

	@Override
	public int resolveAttackModifier(CreatureTemplate creature) {
		return creature.accessAbilityMod(D20Rules.Ability.DEX);
	}

}
