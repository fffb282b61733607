/*
 * Quality named "necrotic", one of the choices the quality editor lists.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Necrotic extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "necrotic";
	}
}
