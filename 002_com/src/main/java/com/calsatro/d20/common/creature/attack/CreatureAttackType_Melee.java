/*
 * Names the melee attack type and takes its to-hit modifier from ability index 0, the only attack
 * type in this package that reads index 0.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.creature.CreatureTemplate;

public class CreatureAttackType_Melee implements CreatureAttackType {
    @Override
    public String declareName() {
        return "melee";

    }

    @Override
    public int resolveAttackModifier(CreatureTemplate creature) {
        return creature.accessAbilityMod((byte) 0);
    }
}
