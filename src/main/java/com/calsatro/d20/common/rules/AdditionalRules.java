/*
 * A serializable holder for optional rule settings: the power attack variant, which defaults to
 * ThreeFive, and the death condition rule, which defaults to DeathCondition_Fixed with its default
 * threshold.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.D20Rules;

import java.io.Serializable;

public final class AdditionalRules implements Serializable {
	private D20Rules.PowerAttack powerAttack = D20Rules.PowerAttack.ThreeFive;
	private DeathConditionRule deathCondition = new DeathCondition_Fixed();

	public void setPowerAttack(D20Rules.PowerAttack value) {
		this.powerAttack = value;
	}

	public D20Rules.PowerAttack getPowerAttack() {
		return this.powerAttack;
	}	
	
	public DeathConditionRule getDeathCondition() {
		return deathCondition;
	}
	
	/**
	 * Stores a deep copy made through serialization, so later edits to the caller's object do not
	 * reach these rules.
	 */
	public void pokeDeathCondition(DeathConditionRule clientCopy) {
		this.deathCondition = (DeathConditionRule) ObjectLibrary.deepCloneUsingSerialization(clientCopy);
	}
}
