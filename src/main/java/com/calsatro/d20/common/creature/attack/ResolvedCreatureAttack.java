/*
 * Holds the outcome of one declared attack: the hit roll, the crit roll and the threat and crit
 * flags. All are set once in the constructor and then only read through getters.
 */
package com.calsatro.d20.common.creature.attack;

public class ResolvedCreatureAttack {
	private DeclaredCreatureAttack attack;
	private int hitRoll;
	private int critRoll;
	private boolean crit;
	private boolean threat;

	public ResolvedCreatureAttack(DeclaredCreatureAttack attack, int hitRoll, int critRoll, boolean crit, boolean threat) {
		this.attack = attack;
		this.hitRoll = hitRoll;
		this.critRoll = critRoll;
		this.crit = crit;
		this.threat = threat;
	}

	public DeclaredCreatureAttack getAttack() {
		return this.attack;
	}

	public int getHitRoll() {
		return this.hitRoll;
	}

	public int getCritRoll() {
		return this.critRoll;
	}

	public boolean isCrit() {
		return this.crit;
	}

	public boolean isThreat() {
		return this.threat;
	}
}
