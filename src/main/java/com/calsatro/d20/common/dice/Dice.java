/*
 * Describes a dice expression as a count, a number of sides and a flat modifier, and can parse it
 * from text such as "2d6+3", format it back, and roll it. Rolling creates a RollResult, which
 * copies the dice and draws each face from one shared SecureRandom while locking on it. A total is
 * the sum of the faces plus the modifier. setValues and the setters keep count and sides
 * non-negative, and a zero in either makes the total just the modifier. Equality compares all
 * three fields, and the hash comes from the text form, so equal dice hash alike.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public final class Dice implements Serializable {
    private int num;
    private int sides;
    private int mod;

    /**
     * Shared by every roll; each draw synchronizes on it.
     */
    private static final SecureRandom random;

    static {
        // Seed a first generator from the current nano time, then derive the real generator's seed from it
        final int size = 8;
        long seed = System.nanoTime();
        byte[] seedBytes = new byte[size];
        // Stores the 64-bit nano time big-endian. With i=0 the lowest byte goes into the last
        // slot, and with i=7 the highest byte goes into the first. The shift i*size uses 8 as the
        // number of bits per byte.
        for (int i = 0; i < size; i++)
            seedBytes[size - i - 1] = (byte) (seed >>> (i * size));
        SecureRandom seeder = new SecureRandom(seedBytes);
        // The derived seed is 16 bytes, twice the nano-time seed length.
        random = new SecureRandom(seeder.generateSeed(size * 2));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dice)) return false;

        Dice dice = (Dice) o;

        return this.num == dice.num && this.sides == dice.sides && this.mod == dice.mod;

    }

    @Override
    public int hashCode() {
        // toString encodes all three fields, so equal dice produce the same string and therefore
        // the same hash.
        return toString().hashCode();
    }

    public Dice(Dice dice) {
        setValues(dice.num, dice.sides, dice.mod);
    }

    public Dice(int num, int sides) {
        setValues(num, sides, 0);
    }

    public Dice(int num, int sides, int mod) {
        setValues(num, sides, mod);
    }

    /**
     * Parses "[num]d<sides>[+|-mod]" without regard to case. For example, " 3D8-2 " lowers and
     * trims to "3d8-2", which gives num 3, sides 8 and mod -2, and "d20" gives num 1. Every
     * failure inside the try, including the missing-d case and negative values rejected by
     * setValues, surfaces as a DiceFormatException built from the original string.
     */
    public Dice(String diceString) throws DiceFormatException {
        String lowerString = diceString.toLowerCase().trim();
        StringTokenizer tokenizer = new StringTokenizer(lowerString, "d+-");

        int newNum = 1, newSides, newMod = 0;
        int indexOfD, indexOfPlus, indexOfMinus;
        try {
            indexOfD = lowerString.indexOf("d");

            if (indexOfD < 0)
                throw new DiceFormatException(diceString, "d does not appear");
            else if (indexOfD > 0)
                newNum = Integer.parseInt(lowerString.substring(0, indexOfD).trim());

            String modString = lowerString.substring(indexOfD + 1).trim();
            int modSign = 1;
            if (modString.indexOf("+") >= 0 || modString.indexOf("-") >= 0) {
                indexOfPlus = modString.indexOf("+");
                // A plus sign is used when present. Otherwise the minus position is used and the
                // sign is flipped: for "2d6-1", sidesString is "6" and the mod is 1 times -1.
                if (indexOfPlus < 0) {
                    indexOfMinus = modString.indexOf("-");
                    modSign = -1;
                    indexOfPlus = indexOfMinus;
                }
                String sidesString = modString.substring(0, indexOfPlus).trim();
                newSides = Integer.parseInt(sidesString);
                newMod = modSign * Integer.parseInt(modString.substring(indexOfPlus + 1).trim());
            } else {
                String sidesString = modString.substring(0, modString.length());
                newSides = Integer.parseInt(sidesString);
            }

            setValues(newNum, newSides, newMod);

        } catch (Exception e) {
            throw new DiceFormatException(diceString);
        }
    }

    /**
     * All constructors validate through here; the modifier has no range limit.
     */
    private void setValues(int num, int sides, int mod) {
        if (num < 0)
            throw new IllegalArgumentException("Number of dice must be >= 0");
        if (sides < 0)
            throw new IllegalArgumentException("Dice must have at least >= 0");

        this.num = num;
        this.sides = sides;
        this.mod = mod;
    }

    public final int getNum() {
        return this.num;
    }

    public final void setNum(int num) {
        if (num < 0)
            throw new IllegalArgumentException("num must be at least 0");

        this.num = num;
    }

    public final int getSides() {
        return this.sides;
    }

    public final void setSides(int sides) {
        if (sides < 0)
            throw new IllegalArgumentException("sides must be at least 1");

        this.sides = sides;
    }

    public final int getMod() {
        return this.mod;
    }

    public final void setMod(int mod) {
        this.mod = mod;
    }

    public RollResult roll() {
        return new RollResult(this);
    }

    public final int simpleRoll() {
        return roll().total();
    }

    /**
     * Removes the modifier from a total: with mod +3, a total of 14 gives 11.
     */
    public int calculateUnmodified(int modifiedTotal) {
        return modifiedTotal - this.mod;
    }

    public static int roll(int num, int sides) {
        return new Dice(num, sides, 0).simpleRoll();
    }

    public static int roll(int num, int sides, int mod) {
        return new Dice(num, sides, mod).simpleRoll();
    }

    public static int roll(Dice dice) {
        return new Dice(dice).simpleRoll();
    }

    /**
     * A count of 1 and a zero modifier are omitted, so Dice(1,20,0) gives "d20" and Dice(2,6,-1)
     * gives "2d6-1". A negative modifier supplies its own minus sign.
     */
    public String toString() {
        StringBuffer str = new StringBuffer();

        if (this.num != 1)
            str.append(this.num);

        str.append("d");
        str.append(this.sides);

        if (this.mod > 0) {
            str.append("+");
            str.append(this.mod);
        } else if (this.mod < 0)
            str.append(this.mod);

        return str.toString();
    }

    /**
     * For 2d6+3 and a roll of 10 this gives "rolls 2d6+3 for '10'(natural 7)"; the natural part
     * appears only when the modifier is nonzero.
     */
    public String toChat(int roll) {
        StringBuffer str = new StringBuffer();
        str.append("rolls ");
        str.append(toString());
        str.append(" for '");
        str.append(roll);
        str.append('\'');
        if (this.mod != 0) {
            str.append("(natural ");
            str.append(calculateUnmodified(roll));
            str.append(')');
        }

        return str.toString();
    }

    /**
     * Count and modifier are both multiplied and sides stay the same: 1d8+2 with multiplier 3
     * becomes 3d8+6. A negative multiplier gives a negative count, which the constructor rejects
     * with IllegalArgumentException.
     */
    public Dice multiplyForCrit(int critMultiplier) {
        return new Dice(this.num * critMultiplier, this.sides, this.mod * critMultiplier);
    }

    /**
     * The delta is applied only if the count stays at zero or more; otherwise the count is
     * unchanged and false is returned.
     */
    public boolean changeNum(int delta) {
        int newValue = this.num + delta;
        if (newValue >= 0) {
            this.num += delta;
            return true;
        } else
            return false;
    }

    /**
     * Requires the result to be at least 1, so this method never brings sides down to zero,
     * although setSides accepts zero.
     */
    public boolean changeSides(int delta) {
        int newValue = this.sides + delta;
        if (newValue > 0) {
            this.sides += delta;
            return true;
        } else
            return false;
    }

    public boolean changeMod(int delta) {
        this.mod += delta;
        return true;
    }

    public static int d4() {
        return roll(1, 4, 0);
    }

    public static int d6() {
        return roll(1, 6, 0);
    }

    public static int d8() {
        return roll(1, 8, 0);
    }

    public static int d10() {
        return roll(1, 10, 0);
    }

    public static int d12() {
        return roll(1, 12, 0);
    }

    public static int d20() {
        return roll(1, 20, 0);
    }

    public static int d100() {
        return roll(1, 100, 0);
    }

    /**
     * Defaults to one six-sided die with no modifier.
     */
    @Deprecated
    public Dice() {
        this.num = 1;
        this.sides = 6;
        this.mod = 0;
    }

    /**
     * A snapshot of one roll. The dice are copied, so later changes to the source Dice do not
     * alter this result.
     */
    public static class RollResult {
        private final Dice dice;
        private final List<Integer> individualRolls;

        private RollResult(Dice dice) {
            this.dice = new Dice(dice);
            this.individualRolls = new ArrayList<>(this.dice.num);
            for (int i = 0; i < this.dice.num; i++) {
                int iDie = 0;
                // A zero-sided die records 0 instead of calling nextInt, which rejects a bound of
                // 0.
                if (this.dice.sides > 0) {
                    synchronized (random) {
                        // nextInt(sides) returns 0 to sides-1, so adding 1 yields a face from 1 to
                        // sides.
                        iDie = random.nextInt(this.dice.sides) + 1;
                    }
                }
                this.individualRolls.add(iDie);
            }
        }

        /**
         * This returns a copy of the result's Dice data.
         *
         * @return <em>(Unique!)</em> copy of Dice data.
         */
        public Dice getDice() {
            return new Dice(this.dice);
        }

        public int total() {
            // With no dice or zero sides the total is just the modifier; for example, 0d6+2 totals
            // 2.
            if (this.dice.num == 0)
                return this.dice.mod;

            if (this.dice.sides == 0)
                return this.dice.mod;

            int total = 0;

            for (Integer individualRoll : this.individualRolls) total += individualRoll;

            total += this.dice.mod;

            return total;
        }

        public boolean hasIndividualRolls() {
            // Returns true only for two or more dice, so a single die's lone face does not count
            // as a breakdown.
            return this.individualRolls.size() > 1;
        }

        public List<Integer> getIndividualRolls() {
            return Collections.unmodifiableList(this.individualRolls);
        }
    }
}
