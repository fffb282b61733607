/*
 * Hit-point change of a fixed amount, 0 by default.
 */
package com.calsatro.d20.common.game.effect;

public class EffectDeltaHPFixed
        extends EffectDeltaHP {
    private int modifier;

    public EffectDeltaHPFixed() {
        this.modifier = 0;
    }

    public int resolveDeltaHP() {
        return this.modifier;
    }

    public int getModifier() {
        return this.modifier;
    }

    /**
     * Stores the magnitude only, so -4 becomes 4 and healing comes from the type instead;
     * Integer.MIN_VALUE stays negative because its negation overflows.
     */
    public void setModifier(int modifier) {
        if (modifier < 0)
            modifier = -modifier;
        this.modifier = modifier;
    }

    public String formatUnresolvedForm() {
        StringBuffer s = new StringBuffer(Integer.toString(this.modifier));
        s.append(" ").append(formatType());
        return s.toString();
    }
}
