/*
 * Quality named "epic", offered by the chooser only while it is absent from the set.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Epic extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "epic";
	}
}
