/*
 * Base for an effect's hit-point change. A subclass supplies the raw amount, and resolve turns it
 * into a signed value where positive is damage and negative is healing. The sign comes only from
 * the type, which is null for plain damage.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Healing;

import java.io.Serializable;

public abstract class EffectDeltaHP
        implements Serializable {
    public static final String NORMAL = "normal";

    private CreatureAttackQuality type;

    public EffectDeltaHP() {
        this.type = null;
    }

    public final boolean hasType() {
        return null != this.type;
    }

    public final CreatureAttackQuality getType() {
        return this.type;
    }

    public final void setType(CreatureAttackQuality type) {
        this.type = type;
    }

    protected abstract int resolveDeltaHP();

    /**
     * A raw amount of 5 gives 5 for a damage type or no type, and -5 when the type is
     * CreatureAttackQuality_Healing.
     */
    public final int resolve() {
        int deltaDamage = resolveDeltaHP();
        if (isHealing()) {
            deltaDamage = -deltaDamage;
        }
        return deltaDamage;
    }

    public boolean isHealing() {
        return this.type instanceof CreatureAttackQuality_Healing;
    }

    public abstract String formatUnresolvedForm();

    /**
     * A missing type prints as "normal".
     */
    public String formatType() {
        if (hasType()) {
            return getType().declareName();
        } else {
            return NORMAL;
        }
    }
}
