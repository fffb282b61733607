/*
 * Supplies the one-handed attack style: it is named 1-hand, keeps a positive ability damage bonus
 * at full value, and turns a power attack into extra damage under whichever power attack rule the
 * app is configured with.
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
        return 1.f;
    }

    @Override
    public int resolvePowerAttackDamage(AbstractApp app, CreatureTemplate creature, int amount) {
        D20Rules.PowerAttack rule = app.getAdditionalRules().getPowerAttack();
        switch (rule) {
            case ThreeFive:
                return amount;
            case Pathfinder:
                int bab = creature.getClasses().resolveBAB(app, creature);
                return resolvePathfinderPowerAttackDamage(bab, 2);
            default:
                LoggingManager.severe(CreatureAttackStyle_1Hand.class, "Unsupported power attack: " + rule);
                return 0;
        }
    }

    /**
     * Prints the Pathfinder bonus for BAB 0 to 23 with the same factor 2.
     */
    public static void main(String[] args) {
        for (int x = 0; x < 24; x++)
            System.out.println("BAB " + x + " damage +" + resolvePathfinderPowerAttackDamage(x, 2));
    }
}
