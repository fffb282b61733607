/*
 * Supplies the one-handed attack style: the name "1-hand", a damage multiplier of 1, and power
 * attack damage chosen by the app's power attack rule.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.logging.LoggingManager;

public class CreatureAttackStyle_1Hand extends CreatureAttackStyle {

	@Override
	public String declareName() {
		return "1-hand";
	}

	@Override
	public float declareDamageMultiplier() {
		return 1.0f;
	}

	@Override
	public int resolvePowerAttackDamage(AbstractApp app, CreatureTemplate ctr, int powerAttack) {
		D20Rules.PowerAttack mode = app.getAdditionalRules().getPowerAttack();
		switch (mode) {
		case ThreeFive:
			return powerAttack;
		case Pathfinder:
			// Pathfinder ignores powerAttack and derives the bonus from the creature's base attack
			// bonus, using factor 2.
			return resolvePathfinderPowerAttackDamage(ctr.getClasses().resolveBAB(app, ctr) , 2);
		}
		// Any other rule value logs a severe message and adds no damage.
		LoggingManager.severe(CreatureAttackStyle_1Hand.class, "Unsupported power attack: "+mode);
		return 0;
	}

	/**
	 * Prints the Pathfinder bonus for BAB 0 to 23 with factor 2.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 24; i++) {
			System.out.println("BAB " + i + " damage +" + resolvePathfinderPowerAttackDamage(i, 2));
		}
	}
}
