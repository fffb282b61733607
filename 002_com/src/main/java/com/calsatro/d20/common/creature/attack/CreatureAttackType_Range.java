/*
 * Names the range attack type and takes its to-hit modifier from the creature's ability index 1,
 * as the finesse and thrown types do.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.creature.CreatureTemplate;

public class CreatureAttackType_Range implements CreatureAttackType {
    @Override
    public String declareName() {
        return "range";
    }

    @Override
    public int resolveAttackModifier(CreatureTemplate creature) {
        return creature.accessAbilityMod((byte) 1);
    }
}
