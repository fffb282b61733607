/*
 * Quality displayed and sorted as "acid"; every instance equals every other.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Acid extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "acid";
	}
}
