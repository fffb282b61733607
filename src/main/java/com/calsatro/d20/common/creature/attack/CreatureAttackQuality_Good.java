/*
 * Quality named "good"; it equals only other instances of this same class.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Good extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "good";
	}
}
