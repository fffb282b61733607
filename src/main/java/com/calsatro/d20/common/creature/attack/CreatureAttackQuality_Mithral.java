/*
 * Declares the name "mithral", used for display and for sorting among qualities.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Mithral extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "mithral";
	}
}
