/*
 * Named "lawful"; it sorts after "good" and before "magic" because comparison uses declared names.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Lawful extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "lawful";
	}
}
