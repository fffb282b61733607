/*
 * Named "radiant"; with no fields, every instance behaves the same.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Radiant extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "radiant";
	}
}
