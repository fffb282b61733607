/*
 * Quality whose declared name "cold iron" contains a space and is shown as written.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Cold_Iron extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "cold iron";
	}
}
