/*
 * Named "bash"; a new CreatureAttack starts with this quality on its one damage line.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Bash extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "bash";
	}
}
