/*
 * Quality named "magic"; it carries no state, so serialized copies still compare equal.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Magic extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "magic";
	}
}
