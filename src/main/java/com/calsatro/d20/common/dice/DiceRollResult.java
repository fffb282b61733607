/*
 * Rolls each die of a Dice separately and keeps every face, so the total with the modifier, a
 * readable breakdown, and whether all faces were highest or lowest are all read later from the
 * same roll.
 */
package com.calsatro.d20.common.dice;

/**
 * Holds, decodes results for multi dice rolls
 */
public class DiceRollResult {
    private int[] results;
    private int sides;
    private int modifier;

    public DiceRollResult(Dice dice) {
        int numDice = dice.getNum();
        this.sides = dice.getSides();
        this.modifier = dice.getMod();
        this.results = new int[dice.getNum()];

        // Each face comes from its own one-die roll with the same side count, keeping the per-die
        // values visible.
        Dice oneDie = new Dice(1, sides);
        for (int x = 0; x < results.length; x++) {
            this.results[x] = oneDie.simpleRoll();
        }
    }

    public int resolveResult() {
        int sum = 0;

        for (int x = 0; x < results.length; x++) {
            sum += results[x];
        }

        return sum + modifier;
    }

    /**
     * With zero dice the loop never runs, so both isMax and isMin return true.
     */
    public boolean isMax() {
        for (int x = 0; x < results.length; x++) {
            if (results[x] != sides)
                return false;
        }

        return true;
    }

    public boolean isMin() {
        for (int x = 0; x < results.length; x++) {
            if (results[x] != 1)
                return false;
        }

        return true;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        for (int x = 0; x < results.length; x++) {
            if (x != 0)
                sb.append(", ");

            sb.append(results[x]);
        }

        // Example: faces 3 and 5 with modifier -2 print as "3, 5 - 2 = 6"; a zero modifier adds no
        // term.
        if (modifier > 0)
            sb.append(" + ").append(modifier);
        else if (modifier < 0)
            sb.append(" - ").append(-modifier);

        sb.append(" = ").append(resolveResult());

        return new String(sb);
    }
}
