/*
 * Quality named "pierce"; it equals any other instance because the classes match.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Pierce extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "pierce";
	}
}
