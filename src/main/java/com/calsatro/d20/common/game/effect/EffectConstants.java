/*
 * Integer codes for effect categories, declared as interface constants so any implementing class
 * can use the names unqualified.
 */
package com.calsatro.d20.common.game.effect;

public interface EffectConstants {
    /**
     * Interface fields are implicitly static; codes run 0 through 21 with no gaps or repeats.
     */
    public final int UNNAMED = 0;
    public final int ALCHEMICAL = 1;
    public final int ARMOR = 2;
    public final int CIRCUMSTANCE = 3;
    public final int COMPETENCE = 4;
    public final int DEFLECTION = 5;
    public final int DODGE = 6;
    public final int ENHANCEMENT = 7;
    public final int INHERENT = 8;
    public final int INSIGHT = 9;
    public final int LUCK = 10;
    public final int MORALE = 11;
    public final int NATURALARMOR = 12;
    public final int PROFANE = 13;
    public final int RACIAL = 14;
    public final int RESISTANCE = 15;
    public final int SACRED = 16;
    public final int SHIELD = 17;
    public final int SIZE = 18;
    /**
     * The next new code would be 22.
     */
    public final int CUSTOMAC1 = 19;
    public final int CUSTOMAC2 = 20;
    public final int CUSTOMAC3 = 21;
}
