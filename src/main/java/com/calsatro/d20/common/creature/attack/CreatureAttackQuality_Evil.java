/*
 * Named "evil"; its hash code comes from the class name, matching class-based equality.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Evil extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "evil";
	}
}
