/*
 * Quality named "silver", matched by class when set membership is checked.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Silver extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "silver";
	}
}
