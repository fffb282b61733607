/*
 * Hit-point change rolled from dice, 1d6 unless setDice replaces it.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.dice.Dice;

public class EffectDeltaHPDice
        extends EffectDeltaHP {
    private Dice dice;

    public EffectDeltaHPDice() {
        this.dice = new Dice(1, 6);
    }

    /**
     * Rolls again on every call, so two resolves of one effect can differ.
     */
    public int resolveDeltaHP() {
        return this.dice.simpleRoll();
    }

    public Dice getDice() {
        return this.dice;
    }

    public void setDice(Dice dice) {
        this.dice = dice;
    }

    /**
     * The dice's text, a space, then formatType's name, such as normal for an untyped effect.
     */
    public String formatUnresolvedForm() {
        StringBuffer s = new StringBuffer(this.dice.toString());
        s.append(" ").append(formatType());
        return s.toString();
    }
}
