/*
 * Named "slash"; it is listed first in the editor's table, but the chooser sorts by name.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Slash extends CreatureAttackQuality {

	@Override
	public String declareName() {
		return "slash";
	}
}
