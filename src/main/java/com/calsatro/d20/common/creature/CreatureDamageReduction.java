/*
 * Decides how much physical damage a creature's damage reduction absorbs, and renders that
 * reduction as text such as "5/-". A reduction holds an amount, a set of bypassing attack
 * qualities and a flag saying whether all of them or any one is needed to bypass it.
 * applyDamageReduction reads the reduction from the target creature's template and lets
 * non-creature targets, quality-less damage and non-physical damage through unchanged. Otherwise
 * it checks whether the damage's qualities bypass the reduction, and if they don't, it subtracts
 * the amount with a floor of zero. formatDR lists the qualities in insertion order, joined by
 * "and" or "or" according to the same flag.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Bash;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Force;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Pierce;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Slash;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class CreatureDamageReduction
implements Serializable {
    private int reductionAmount;
    /**
     * True means every listed quality must be on the damage to bypass the reduction; false means
     * any one of them is enough. The flag also picks the " and " or " or " joiner in formatDR.
     */
    private boolean andDR;
    private LinkedHashSet<CreatureAttackQuality> reductionQualities;

    public CreatureDamageReduction() {
        // The default is 5 points, no bypassing qualities and "and" mode, which formats as "5/-"
        // and reduces all physical damage.
        this(5, new LinkedHashSet(), true);
    }

    public CreatureDamageReduction(int reductionAmount_, LinkedHashSet<CreatureAttackQuality> reductionQualities_, boolean andDR_) {
        // Only the constructor rejects an amount of 0 or below; setReductionAmount takes any
        // value.
        if (reductionAmount_ >= 1) {
            this.reductionAmount = reductionAmount_;
            this.andDR = andDR_;
            this.reductionQualities = reductionQualities_;
            return;
        }
        throw new IllegalArgumentException("reductionAmount must be > 0");
    }

    public void setReductionAmount(int reductionAmount_) {
        this.reductionAmount = reductionAmount_;
    }

    public void setAndDR(boolean andDR_) {
        this.andDR = andDR_;
    }

    public int getReductionAmount() {
        return this.reductionAmount;
    }

    public boolean getAndDR() {
        return this.andDR;
    }

    public void addReductionQuality(CreatureAttackQuality q) {
        this.reductionQualities.add(q);
    }

    public LinkedHashSet<CreatureAttackQuality> getReductionQualities() {
        return this.reductionQualities;
    }

    @Deprecated
    public void setReductionQualities(LinkedHashSet<CreatureAttackQuality> reductionQualities) {
        this.reductionQualities = reductionQualities;
    }

    public static boolean isPhysical(CreatureAttackDamage ad) {
        // Damage counts as physical if it carries slash, bash or pierce. Each check builds a fresh
        // quality instance, so the match relies on the quality classes' own equality.
        return ad.hasQuality(new CreatureAttackQuality_Slash()) || ad.hasQuality(new CreatureAttackQuality_Bash()) || ad.hasQuality(new CreatureAttackQuality_Pierce());
    }

    public int applyDamageReduction(CreatureAttackDamage damageSource_, Target_Abstract target, int damage) {
        if (!(target instanceof Target_CreatureInPlay)) {
            return damage;
        }
        Target_CreatureInPlay targetViaCip = (Target_CreatureInPlay) target;
        CreatureTemplate template = targetViaCip.getTemplate();
        // The reduction comes from the target's template, and a template with no reduction means
        // full damage.
        CreatureDamageReduction drModel = template.getDR();
        if (drModel == null) {
            return damage;
        }
        if (damageSource_.getQualities().isEmpty()) {
            return damage;
        }
        if (!CreatureDamageReduction.isPhysical(damageSource_)) {
            return damage;
        }
        LinkedHashSet<CreatureAttackQuality> reductionQualities = drModel.getReductionQualities();
        boolean drSuccessful = false;
        // drSuccessful being true means the reduction is bypassed. An empty quality set can't be
        // bypassed, not even by force damage.
        if (reductionQualities.isEmpty()) {
            drSuccessful = false;
        } else if (damageSource_.getQualities().contains(new CreatureAttackQuality_Force())) {
            drSuccessful = true;
        } else if (drModel.getAndDR()) {
            // every reduction quality must be present in the damage
            drSuccessful = true;
            for (CreatureAttackQuality reductionQuality : reductionQualities) {
                boolean found = false;
                for (CreatureAttackQuality damageQuality : damageSource_.getQualities()) {
                    if (!reductionQuality.equals(damageQuality)) continue;
                    found = true;
                    break;
                }
                drSuccessful &= found;
            }
        } else {
            // In "or" mode the labelled break stops at the first reduction quality the damage
            // carries. If none match, drSuccessful stays false from the last pass.
            qualitySearch:
            for (CreatureAttackQuality reductionQuality : drModel.getReductionQualities()) {
                drSuccessful = false;
                for (CreatureAttackQuality damageQuality : damageSource_.getQualities()) {
                    if (!reductionQuality.equals(damageQuality)) continue;
                    drSuccessful = true;
                    break qualitySearch;
                }
            }
        }
        // Example: with reduction 5, 7 slashing damage without a bypassing quality becomes 2,
        // while 3 damage becomes 0 rather than -2.
        if (!drSuccessful) {
            damage -= drModel.getReductionAmount();
            if (damage < 0) {
                damage = 0;
            }
        }
        return damage;
    }

    public String formatDR() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.reductionAmount).append('/');
        if (this.reductionQualities.isEmpty()) {
            buf.append('-');
        } else {
            Iterator<CreatureAttackQuality> qualities = this.reductionQualities.iterator();
            // The joiner is written only between items, so amount 10 with two qualities in "or"
            // mode gives "10/<first> or <second>".
            while (qualities.hasNext()) {
                buf.append(qualities.next().declareName());
                if (!qualities.hasNext()) continue;
                buf.append(this.andDR ? " and " : " or ");
            }
        }
        return new String(buf);
    }


}
