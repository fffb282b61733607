/*
 * Holds the DM's optional rule choices: the power-attack variant (default ThreeFive) and the death
 * condition rule (default a DeathCondition_Fixed). Setters store any value, null included, without
 * checks.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.common.rules.DeathCondition_Fixed;

public final class D20PreferenceModel_AdditionalRules {

	private D20Rules.PowerAttack powerAttack = D20Rules.PowerAttack.ThreeFive;

	private DeathConditionRule deathCondition = new DeathCondition_Fixed();

	public D20PreferenceModel_AdditionalRules() {
	}

	public D20Rules.PowerAttack getPowerAttack() {
		return this.powerAttack;
	}

	public void setPowerAttack(D20Rules.PowerAttack powerAttack) {
		this.powerAttack = powerAttack;
	}

	public DeathConditionRule getDeathCondition() {
		return this.deathCondition;
	}

	public void setDeathCondition(DeathConditionRule deathCondition) {
		this.deathCondition = deathCondition;
	}
}
