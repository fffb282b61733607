/*
 * Declares "force" as the name used for display and alphabetical sorting.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Force extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "force";
	}
}
