/*
 * Quality named "arcane", offered in the chooser among the other built-in qualities.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Arcane extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "arcane";
	}
}
