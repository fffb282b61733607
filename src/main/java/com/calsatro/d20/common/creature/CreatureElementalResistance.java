/*
 * Holds a creature's resistance, vulnerability and immunity to each of eleven damage elements, and
 * applies them to incoming damage. A map keyed by the NAMES strings holds one ResistanceModel per
 * element, and rebuildResistances keeps it in NAMES order whenever the map is built or replaced.
 * applyElementalResistance looks up the target creature's template and, for each element quality
 * the damage carries, passes the running damage through applyResistance. Damage with several
 * elements is therefore reduced once per element, in a fixed order. formatER turns the same models
 * into a "; "-separated summary, or "none".
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Acid;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Arcane;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Cold;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Electricity;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Fire;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Necrotic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Poison;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Psychic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Radiant;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Sonic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Thunder;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.io.Serializable;
import java.util.LinkedHashMap;

public final class CreatureElementalResistance
implements Serializable {
    /**
     * Each NAME_ constant is the index of its element in NAMES, and the access methods below use
     * the matching literal indexes.
     */
    public static final int NAME_FIRE = 0;
    public static final int NAME_COLD = 1;
    public static final int NAME_ACID = 2;
    public static final int NAME_ELEC = 3;
    public static final int NAME_SONIC =4;
    public static final int NAME_ARCANE =5;
    public static final int NAME_NECROTIC =6;
    public static final int NAME_POISON =7;
    public static final int NAME_PSYCHIC =8;
    public static final int NAME_RADIANT =9;
    public static final int NAME_THUNDER =10;

    public static final String[] NAMES = new String[]{"Fire", "Cold", "Acid", "Electricity", "Sonic", "Arcane", "Necrotic", "Poison", "Psychic", "Radiant", "Thunder"};
    private LinkedHashMap<String, ResistanceModel> resistances = new LinkedHashMap();
    /**
     * formatER returns this when no element has immunity, vulnerability or a nonzero resistance.
     */
    public static final String NO_ER = "none";

    public CreatureElementalResistance() {
        this.rebuildResistances();
    }

    /**
     * Builds a fresh map with exactly the NAMES keys in NAMES order. It reuses any model already
     * present under a key and creates a default model for each missing one; keys not in NAMES are
     * dropped.
     */
    private void rebuildResistances() {
        LinkedHashMap<String, ResistanceModel> rebuiltResistances = new LinkedHashMap<String, ResistanceModel>();
        for (String name : NAMES) {
            rebuiltResistances.put(name, this.resistances.containsKey(name) ? this.resistances.get(name) : new ResistanceModel());
        }
        this.resistances = rebuiltResistances;
    }

    private static int applyIfQualified(CreatureAttackDamage damageSource, int damage, ResistanceModel res, CreatureAttackQuality quality) {
        if (damageSource.getQualities().contains(quality)) {
            damage = CreatureElementalResistance.applyResistance(damage, res);
        }
        return damage;
    }

    /**
     * Resistance is subtracted first, then vulnerability adds half of what remains, rounded toward
     * zero. Example: 10 damage with resistance 3 and vulnerability gives 7, plus 3, for 10.
     */
    public static int applyResistance(int damage, ResistanceModel res) {
        damage -= res.getResistance();
        if (res.isVulnerability()) {
            damage += damage / 2;
        }
        // Immunity wins over everything else. The negative check comes after vulnerability: 2
        // damage against resistance 5 goes to -3, then to -4, then is clamped to 0.
        if (res.isImmunity() || damage < 0) {
            damage = 0;
        }
        return damage;
    }

    /**
     * Non-creature targets get the damage unchanged. Each step feeds the next, so fire damage of
     * 20 against fire resistance 5 leaves 15 for the later steps, which apply only if the damage
     * also carries those elements.
     */
    public static int applyElementalResistance(CreatureAttackDamage damageSource_, Target_Abstract target, int damage) {
        if (target instanceof Target_CreatureInPlay) {
            Target_CreatureInPlay cip = (Target_CreatureInPlay)target;
            CreatureTemplate template = cip.getTemplate();
            CreatureElementalResistance er = template.getER();
            // Order matters for damage with several elements, since each result is the next step's
            // input and the halving for vulnerability rounds at each step.
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessFire(), new CreatureAttackQuality_Fire());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessCold(), new CreatureAttackQuality_Cold());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessElectricity(), new CreatureAttackQuality_Electricity());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessAcid(), new CreatureAttackQuality_Acid());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessSonic(), new CreatureAttackQuality_Sonic());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessArcane(), new CreatureAttackQuality_Arcane());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessNecrotic(), new CreatureAttackQuality_Necrotic());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessPoison(), new CreatureAttackQuality_Poison());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessPsychic(), new CreatureAttackQuality_Psychic());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessRadiant(), new CreatureAttackQuality_Radiant());
            damage = CreatureElementalResistance.applyIfQualified(damageSource_, damage, er.accessThunder(), new CreatureAttackQuality_Thunder());
        }
        return damage;
    }

    public ResistanceModel accessFire() {
        return this.accessResistance(NAMES[0]);
    }

    public ResistanceModel accessCold() {
        return this.accessResistance(NAMES[1]);
    }

    public ResistanceModel accessElectricity() {
        return this.accessResistance(NAMES[3]);
    }

    public ResistanceModel accessSonic() { return this.accessResistance(NAMES[4]); }

    public ResistanceModel accessAcid() {
        return this.accessResistance(NAMES[2]);
    }

    public ResistanceModel accessArcane() { return this.accessResistance(NAMES[5]);}

    public ResistanceModel accessNecrotic() { return this.accessResistance(NAMES[6]); }

    public ResistanceModel accessPoison() { return this.accessResistance(NAMES[7]); }

    public ResistanceModel accessPsychic() { return this.accessResistance(NAMES[8]); }

    public ResistanceModel accessRadiant() { return this.accessResistance(NAMES[9]); }

    public ResistanceModel accessThunder() { return this.accessResistance(NAMES[10]); }

    /**
     * Adds "; " only when the buffer already has text, so the summary never starts with a
     * separator.
     */
    private void appendSeparator(StringBuffer buffer) {
        if (buffer.length() > 0) {
            buffer.append("; ");
        }
    }

    /**
     * One element can add up to three entries, in immune, vulnerable, resist order, e.g.
     * "Vulnerable Fire; Resist Fire 5". Only a resistance of zero is skipped, so negative values
     * are printed too.
     */
    private void appendResistance(String name, ResistanceModel r, StringBuffer buffer) {
        if (r.isImmunity()) {
            this.appendSeparator(buffer);
            buffer.append("Immune ").append(name);
        }
        if (r.isVulnerability()) {
            this.appendSeparator(buffer);
            buffer.append("Vulnerable ").append(name);
        }
        int res = r.getResistance();
        if (res != 0) {
            this.appendSeparator(buffer);
            buffer.append("Resist ").append(name).append(' ').append(res);
        }
    }

    /**
     * Throws NullPointerException naming the key for any name not in the map; after
     * rebuildResistances, that means any string outside NAMES.
     */
    public ResistanceModel accessResistance(String resistanceName) {
        ResistanceModel res = this.resistances.get(resistanceName);
        if (null == res) {
            throw new NullPointerException("name not found in _resistances: " + resistanceName);
        }
        return res;
    }

    /**
     * Walks NAMES in order, so the output order is fixed, e.g. "Immune Poison; Resist Cold 10".
     */
    public String formatER() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < NAMES.length; ++i) {
            this.appendResistance(NAMES[i], this.accessResistance(NAMES[i]), buf);
        }
        if (buf.length() == 0) {
            return NO_ER;
        }
        return buf.toString();
    }

    /**
     * Returns the live map, so edits made through it change this object.
     */
    @Deprecated
    public LinkedHashMap<String, ResistanceModel> getResistances() {
        return this.resistances;
    }

    /**
     * The replacement map is normalized at once, keeping its models for known names.
     */
    @Deprecated
    public void setResistances(LinkedHashMap<String, ResistanceModel> resistances) {
        this.resistances = resistances;
        this.rebuildResistances();
    }
}
