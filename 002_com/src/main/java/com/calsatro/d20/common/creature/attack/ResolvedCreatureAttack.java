/*
 * Records the outcome of one declared attack: the attack itself, its hit and crit rolls, and the
 * crit and threat flags, all fixed once constructed.
 */
package com.calsatro.d20.common.creature.attack;

public class ResolvedCreatureAttack {
    private DeclaredCreatureAttack attack;
    private int hitRoll,
            critRoll;
    private boolean crit, threat;

    /**
     * Stores the values as given; the declared attack is kept by reference, not copied.
     */
    public ResolvedCreatureAttack(final DeclaredCreatureAttack attack, final int hitRoll, final int critRoll, final boolean crit, final boolean threat) {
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
