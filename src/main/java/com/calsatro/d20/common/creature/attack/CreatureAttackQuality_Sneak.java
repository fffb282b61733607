/*
 * Named "sneak"; it tags the extra sneak dice entry that resolveDamages appends.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Sneak extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "sneak";
	}
}
