/*
 * Supplies the two-handed attack style: the name "2-hand", a damage multiplier of 1.5, and power
 * attack damage chosen by the app's power attack rule.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.logging.LoggingManager;

public class CreatureAttackStyle_2Hand extends CreatureAttackStyle {

	@Override
	public String declareName() {
		return "2-hand";
	}

	@Override
	public float declareDamageMultiplier() {
		return 1.5f;
	}

	@Override
	public int resolvePowerAttackDamage(AbstractApp app, CreatureTemplate ctr, int powerAttack) {
		D20Rules.PowerAttack mode = app.getAdditionalRules().getPowerAttack();
		switch (mode) {
		case ThreeFive:
			// Under 3.5 the bonus doubles the power attack value, e.g. 3 gives +6.
			return powerAttack*2;
		case Pathfinder:
			// Pathfinder ignores powerAttack and uses the base attack bonus with factor 3.
			return resolvePathfinderPowerAttackDamage(ctr.getClasses().resolveBAB(app, ctr) , 3);
		}
		LoggingManager.severe(CreatureAttackStyle_2Hand.class, "Unsupported power attack: "+mode);
		return 0;
	}

	/**
	 * Prints the Pathfinder bonus for BAB 0 to 23 with factor 3.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 24; i++) {
			System.out.println("BAB " + i + " damage +" + resolvePathfinderPowerAttackDamage(i, 3));
		}
	}
}
