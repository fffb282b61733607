/*
 * Quality named "sonic"; compareTo orders it by this declared name.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Sonic extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "sonic";
	}
}
