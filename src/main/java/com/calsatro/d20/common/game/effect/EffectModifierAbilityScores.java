/*
 * Holds one EffectScoreModifier per ability in an array indexed by the ability constants of
 * D20Rules.Ability and sized to its list of full names. The named accessors and toString all go
 * through accessModifier. toString joins the non-empty modifiers in a fixed order.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.D20Rules;

import java.io.Serializable;

public final class EffectModifierAbilityScores
        implements EffectConstants,
        Serializable {
    /**
     * Every slot is filled in the constructor, so lookups return null only if setMods supplies
     * nulls.
     */
    private EffectScoreModifier[] modifiersByAbility = new EffectScoreModifier[D20Rules.Ability.FULL_NAMES.length];

    public EffectModifierAbilityScores() {
        for (int modifier = 0; modifier < this.modifiersByAbility.length; modifier++) {
            this.modifiersByAbility[modifier] = new EffectScoreModifier();
        }
    }

    public EffectScoreModifier accessStr() {
        return accessModifier(D20Rules.Ability.STR);
    }

    public EffectScoreModifier accessDex() {
        return accessModifier(D20Rules.Ability.DEX);
    }

    public EffectScoreModifier accessCon() {
        return accessModifier(D20Rules.Ability.CON);
    }

    public EffectScoreModifier accessInt() {
        return accessModifier(D20Rules.Ability.INT);
    }

    public EffectScoreModifier accessWis() {
        return accessModifier(D20Rules.Ability.WIS);
    }

    public EffectScoreModifier accessChr() {
        return accessModifier(D20Rules.Ability.CHA);
    }

    /**
     * No range check: the byte is used as the index directly, so a value outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public EffectScoreModifier accessModifier(byte ability) {
        return this.modifiersByAbility[ability];
    }

    public EffectScoreModifier[] getMods() {
        return this.modifiersByAbility;
    }

    /**
     * Order is STR, DEX, CON, INT, WIS, CHA, joined with "|"; if DEX prints "a" and WIS prints
     * "b", the result is "DEX:a|WIS:b". The charisma label is CHR.
     */
    public String toString() {
        String str = "";

        String modStr = accessModifier(D20Rules.Ability.STR).toString();
        if (modStr.length() != 0) {
            str = "STR:" + modStr;
        }

        modStr = accessModifier(D20Rules.Ability.DEX).toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }
            str = str + "DEX:" + modStr;
        }

        modStr = accessModifier(D20Rules.Ability.CON).toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }
            str = str + "CON:" + modStr;
        }

        modStr = accessModifier(D20Rules.Ability.INT).toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }
            str = str + "INT:" + modStr;
        }

        modStr = accessModifier(D20Rules.Ability.WIS).toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }
            str = str + "WIS:" + modStr;
        }

        modStr = accessModifier(D20Rules.Ability.CHA).toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }
            str = str + "CHR:" + modStr;
        }

        return str;
    }

    /**
     * The new array must cover every ability index that accessModifier and toString use.
     */
    public void setMods(EffectScoreModifier[] modifiersByAbility) {
        this.modifiersByAbility = modifiersByAbility;
    }
}
