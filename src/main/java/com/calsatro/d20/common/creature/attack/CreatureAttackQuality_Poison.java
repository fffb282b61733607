/*
 * Declares "poison"; a damage line's token label shows this text.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Poison extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "poison";
	}
}
