/*
 * Named "thunder", it comes last alphabetically among the qualities the editor offers.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Thunder extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "thunder";
	}
}
