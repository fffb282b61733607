/*
 * Holds an effect's to-hit, damage and grapple modifiers as three EffectScoreModifier objects.
 * toString joins the non-empty ones as TOHIT, DAMAGE and GRAPPLE with "|" between them.
 */
package com.calsatro.d20.common.game.effect;

import java.io.Serializable;

public final class EffectModifierAttack
        implements EffectConstants,
        Serializable {
    /**
     * Unlike the armor-class group, these three modifiers get no type set here.
     */
    private EffectScoreModifier toHit = new EffectScoreModifier();
    private EffectScoreModifier damage = new EffectScoreModifier();

    private EffectScoreModifier grapple = new EffectScoreModifier();

    public EffectScoreModifier getToHitModifier() {
        return this.toHit;
    }

    public void setToHitModifier(EffectScoreModifier toHit) {
        this.toHit = toHit;
    }

    public EffectScoreModifier getDamageModifier() {
        return this.damage;
    }

    public void setDamageModifier(EffectScoreModifier damage) {
        this.damage = damage;
    }

    public EffectScoreModifier getGrappleModifier() {
        return this.grapple;
    }

    public void setGrappleModifier(EffectScoreModifier grapple) {
        this.grapple = grapple;
    }

    /**
     * If only damage prints "a", the result is "DAMAGE:a"; when all three print empty, it is "".
     */
    public String toString() {
        String str = "";

        String modStr = this.toHit.toString();
        if (modStr.length() != 0) {
            str = "TOHIT:" + modStr;
        }

        modStr = this.damage.toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }

            str = str + "DAMAGE:" + modStr;
        }

        modStr = this.grapple.toString();
        if (modStr.length() != 0) {
            if (str.length() > 0) {
                str = str + "|";
            }

            str = str + "GRAPPLE:" + modStr;
        }

        return str;
    }
}
