/*
 * Quality named "fire"; removing any fire instance removes the stored one too.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Fire extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "fire";
	}
}
