/*
 * Declares the name "adamantine", which sets its display text and sort position.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Admantine extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "adamantine";
	}
}
