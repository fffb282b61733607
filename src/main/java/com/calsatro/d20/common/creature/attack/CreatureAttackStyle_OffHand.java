/*
 * Supplies the off-hand attack style: the name "off-hand", a damage multiplier of 0.5, and power
 * attack damage chosen by the app's power attack rule.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.logging.LoggingManager;

public class CreatureAttackStyle_OffHand extends CreatureAttackStyle {

	@Override
	public String declareName() {
		return "off-hand";
	}

	@Override
	public float declareDamageMultiplier() {
		return 0.5f;
	}

	@Override
	public int resolvePowerAttackDamage(AbstractApp app, CreatureTemplate ctr, int powerAttack) {
		D20Rules.PowerAttack mode = app.getAdditionalRules().getPowerAttack();
		switch (mode) {
		case ThreeFive:
			// Under 3.5 the bonus equals the power attack value, e.g. 4 gives +4.
			return powerAttack;
		case Pathfinder:
			// Pathfinder uses the base attack bonus with factor 1, the smallest factor of the
			// three styles.
			return resolvePathfinderPowerAttackDamage(ctr.getClasses().resolveBAB(app, ctr), 1);
		}
		// Any other rule value logs a severe message and adds no damage.
		LoggingManager.severe(CreatureAttackStyle_OffHand.class, "Unsupported power attack: " + mode);
		return 0;
	}

	public static void main(String[] args) {
		for (int i = 0; i < 24; i++) {
			System.out.println("BAB " + i + " damage +" + resolvePathfinderPowerAttackDamage(i, 1));
		}
	}
}
