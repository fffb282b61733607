/*
 * Named "electricity"; a LinkedHashSet holds it once, however many instances are added.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Electricity extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "electricity";
	}
}
