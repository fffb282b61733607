/*
 * Names the finesse attack type and takes its to-hit modifier from the creature's ability index 1,
 * as the range and thrown types do.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.creature.CreatureTemplate;

public class CreatureAttackType_Finesse implements CreatureAttackType {
    @Override
    public String declareName() {
        return "finesse";
    }

    @Override
    public int resolveAttackModifier(CreatureTemplate creature) {
        return creature.accessAbilityMod((byte) 1);
    }
}
