/*
 * Quality named "healing"; it is not among the choices the quality editor offers.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Healing extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "healing";
	}
}
