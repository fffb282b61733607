/*
 * Quality named "chaotic"; equality by class lets fresh instances match stored ones.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Chaotic extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "chaotic";
	}
}
