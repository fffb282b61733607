/*
 * Quality named "critical"; its label text comes from declareName, as does toString.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Critical extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "critical";
	}
}
