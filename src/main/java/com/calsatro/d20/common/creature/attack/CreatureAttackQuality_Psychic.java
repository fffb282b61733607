/*
 * Quality named "psychic"; it sorts after "poison" among the offered choices.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Psychic extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "psychic";
	}
}
