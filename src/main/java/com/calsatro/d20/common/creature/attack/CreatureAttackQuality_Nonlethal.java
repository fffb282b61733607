/*
 * Named "nonlethal"; it sorts after "necrotic" because comparison uses declared names.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Nonlethal extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "nonlethal";
	}
}
