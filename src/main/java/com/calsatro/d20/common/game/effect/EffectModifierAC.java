/*
 * Groups the armor-class modifiers of an effect: seven named kinds plus three custom slots. Each
 * is an EffectScoreModifier given its type constant from EffectConstants in the constructor. The
 * getters return the held objects themselves, so callers change values in place, while the setters
 * swap in another object without touching its type. toString joins the labeled text of every
 * modifier whose own text is not empty.
 */
package com.calsatro.d20.common.game.effect;

import java.io.Serializable;

public final class EffectModifierAC
        implements EffectConstants,
        Serializable {
    private EffectScoreModifier armor = new EffectScoreModifier();
    private EffectScoreModifier shield = new EffectScoreModifier();
    private EffectScoreModifier natural = new EffectScoreModifier();
    private EffectScoreModifier deflection = new EffectScoreModifier();
    private EffectScoreModifier luck = new EffectScoreModifier();
    private EffectScoreModifier dodge = new EffectScoreModifier();
    private EffectScoreModifier unnamed = new EffectScoreModifier();

    /**
     * Three slots, which the constructor types CUSTOMAC1 to CUSTOMAC3 by index.
     */
    private EffectScoreModifier[] custom = new EffectScoreModifier[3];

    public EffectModifierAC() {
        for (int arrayIndex = 0; arrayIndex < this.custom.length; arrayIndex++) {
            this.custom[arrayIndex] = new EffectScoreModifier();
        }

        for (int arrayIndex2 = 0; arrayIndex2 < this.custom.length; arrayIndex2++) {
            this.custom[arrayIndex2] = new EffectScoreModifier();
        }

        // Types are set only here, so a modifier passed to a setter keeps whatever type it already
        // has.
        this.armor.setType(ARMOR);
        this.shield.setType(SHIELD);
        this.natural.setType(NATURALARMOR);
        this.deflection.setType(DEFLECTION);
        this.luck.setType(LUCK);
        this.dodge.setType(DODGE);
        this.unnamed.setType(UNNAMED);

        this.custom[0].setType(CUSTOMAC1);
        this.custom[1].setType(CUSTOMAC2);
        this.custom[2].setType(CUSTOMAC3);
    }

    public EffectScoreModifier getArmorModifier() {
        return this.armor;
    }

    public void setArmorModifier(EffectScoreModifier armor) {
        this.armor = armor;
    }

    public EffectScoreModifier getShieldModifier() {
        return this.shield;
    }

    public void setShieldModifier(EffectScoreModifier shield) {
        this.shield = shield;
    }

    public EffectScoreModifier getNaturalModifier() {
        return this.natural;
    }

    public void setNaturalModifier(EffectScoreModifier natural) {
        this.natural = natural;
    }

    public EffectScoreModifier getDeflectionModifier() {
        return this.deflection;
    }

    public void setDeflectionModifier(EffectScoreModifier deflection) {
        this.deflection = deflection;
    }

    public EffectScoreModifier getLuckModifier() {
        return this.luck;
    }

    public void setLuckModifier(EffectScoreModifier luck) {
        this.luck = luck;
    }

    public EffectScoreModifier getDodgeModifier() {
        return this.dodge;
    }

    public void setDodgeModifier(EffectScoreModifier dodge) {
        this.dodge = dodge;
    }

    public EffectScoreModifier getUnnamedModifier() {
        return this.unnamed;
    }

    public void setUnnamedModifier(EffectScoreModifier unnamed) {
        this.unnamed = unnamed;
    }

    public EffectScoreModifier[] getCustomModifier() {
        return this.custom;
    }

    /**
     * The array may have any length; toString walks all of it, and each element must be non-null.
     */
    public void setCustomModifier(EffectScoreModifier[] custom) {
        this.custom = custom;
    }

    /**
     * Parts are joined with "|", and only non-empty ones appear, so a modifier that prints empty
     * leaves no label. If armor prints "a" and dodge prints "d", the result is
     * "ACARMOR:a|ACDODGE:d"; if every modifier prints empty, the result is "".
     */
    public String toString() {
        String str = "";

        String modStr = this.armor.toString();
        if (modStr.length() != 0) {
            str = "ACARMOR:" + modStr;
        }

        modStr = this.shield.toString();
        if (modStr.length() != 0) {
            // The separator goes in only when something came before, so the string never starts
            // with "|".
            if (str.length() > 0) {
                str = str + "|";
            }

            str = str + "ACSHIELD:" + modStr;
        }

        modStr = this.natural.toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }

            str = str + "ACNATURAL:" + modStr;
        }

        modStr = this.deflection.toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }

            str = str + "ACDEFLECT:" + modStr;
        }

        modStr = this.luck.toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }

            str = str + "ACLUCK:" + modStr;
        }

        modStr = this.dodge.toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }

            str = str + "ACDODGE:" + modStr;
        }

        modStr = this.unnamed.toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }

            str = str + "ACUNNAMED:" + modStr;
        }

        for (int iArr = 0; iArr < this.custom.length; iArr++) {
            modStr = this.custom[iArr].toString();
            if (modStr.length() != 0) {
                if (str.length() > 0) {
                    str = str + "|";
                }

                // Labels count from 0, so the slot typed CUSTOMAC1 prints as ACCUSTOM0.
                str = str + "ACCUSTOM" + Integer.toString(iArr) + ":" + modStr;
            }
        }

        return str;
    }
}
