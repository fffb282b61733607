/*
 * Named "cold", so it sorts just before "cold iron" in the chooser.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Cold extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "cold";
	}
}
