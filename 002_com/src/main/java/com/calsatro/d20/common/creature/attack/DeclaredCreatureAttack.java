/*
 * Holds one attack a creature has declared: its own copy of the attack, the range increments, the
 * attacker, an optional target and the user's options. resolveToHit adds BAB, size, ability,
 * effect, range and option modifiers into one number, and resolveDamages builds a fresh damage
 * list whose first entry carries the ability, effect, option and power attack bonuses. The power
 * attack rule chosen in the app decides both the to-hit penalty here and the damage bonus, which
 * the attack's style supplies. Both results are computed on each call, so changing the options or
 * the attacker changes the next result.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.target.Target_Abstract;
import com.lorbenix.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;

public final class DeclaredCreatureAttack implements Serializable {
    private final CreatureAttack
            /**
             * Deep copy of the declared attack.
             */
            attack;

    private final int
            /**
             * Range increments to the target; each one costs 5 to hit.
             */
            rangeIncrements;

    /**
     * Source of the BAB, size, ability modifiers and effects used by every to-hit and damage
     * figure; it has to be set before resolveToHit or resolveDamages runs.
     */
    private AbstractCreatureInPlay attacker;

    private Target_Abstract target;

    private AttackOptionsMemory
            /**
             * Additional options chosen by the user; may be null.
             */
            options;
    /**
     * Being transient, it reads false on a deserialized copy until markPlayer is called again.
     */
    private transient boolean playerMarked;

    public DeclaredCreatureAttack(final CreatureAttack attack, final int rangeIncrements, final AbstractCreatureInPlay attacker) {
        this.attack = (CreatureAttack) ObjectLibrary.deepCloneUsingSerialization(attack);
        this.rangeIncrements = rangeIncrements;
        this.attacker = attacker;
    }

    public void markPlayer() {
        this.playerMarked = true;
    }

    public boolean isMarkedPlayer() {
        return this.playerMarked;
    }

    public CreatureAttack getAttack() {
        return this.attack;
    }

    public AbstractCreatureInPlay getAttacker() {
        return this.attacker;
    }

    public void sanityCheckDefense(AbstractApp app) {
        // The choice list is rebuilt from the app on each call, so an index at or past its current
        // length is reset to 0.
        if (this.attack.getDefense() >= AttackOptionsMemory.buildDefenseChoices(app).length)
            attack.setDefense((byte) 0);
    }

    public String resolveDefense(AbstractApp app) {
        byte x = this.attack.getDefense();
        final String[] choices = AttackOptionsMemory.buildDefenseChoices(app);
        // An index past the list gets a numbered custom label: with three choices, index 3 gives
        // Custom1 and index 4 gives Custom2.
        if (x < choices.length)
            return choices[x];
        else
            return "Custom" + (x - choices.length + 1);
    }

    public void setAttacker(final AbstractCreatureInPlay attacker) {
        this.attacker = attacker;
    }

    public void setOptions(final AttackOptionsMemory options) {
        this.options = options;
    }

    public AttackOptionsMemory getOptions() {
        return this.options;
    }

    public String formatName() {
        return attack.getName();
    }

    public String formatToHit(AbstractApp app) {
        return D20LF.Frmt.formatPlusMinus(resolveToHit(app));
    }

    public int resolveToHit(AbstractApp app) {
        final CreatureTemplate template = this.attacker.getTemplate();
        // Example: BAB 6, size modifier 0, ability modifier 3, two range increments and an attack
        // to-hit of 1 give 6 + 0 + 3 - 10 + 1 = 0 before options.
        int mod = template.getClasses().resolveBAB(app, template) + D20Rules.Size.getMod(template.getSize()) + attack.resolveAttackModifier(template);
        if (this.attacker.hasEffects()) {
            ((GenericEffectModel) this.attacker.getEffects().get(0)).getEffectModifiers();
            mod += EffectModifiers.getFinalAttackModifiers(this.attacker).getToHitModifier().getModifier();
        }
        // Zero or negative increments add no penalty.
        if (this.rangeIncrements > 0)
            mod -= 5 * this.rangeIncrements;
        mod += attack.getToHit();
        if (this.options != null) {
            mod += this.options.getToHit();
            if (this.options.isFlank())
                mod += 2;
            // The penalty is subtracted only when options exist and power attack is on.
            if (this.options.isPowerAttack())
                mod -= resolvePowerAttackPenalty(app);
        }
        return mod;
    }

    /**
     * ThreeFive takes the amount the user chose; Pathfinder derives it from BAB as bab / 4 + 1
     * with integer division, so BAB 0 to 3 costs 1 and BAB 8 costs 3; an unknown rule logs and
     * costs nothing.
     */
    private int resolvePowerAttackPenalty(AbstractApp app) {
        D20Rules.PowerAttack rule = app.getAdditionalRules().getPowerAttack();
        switch (rule) {
            case ThreeFive:
                return this.options.getPowerAttack();
            case Pathfinder:
                CreatureTemplate creature = attacker.getTemplate();
                int bab = creature.getClasses().resolveBAB(app, creature);
                return bab / 4 + 1;
            default:
                LoggingManager.severe(DeclaredCreatureAttack.class, "Unsupported power attack: " + rule);
                return 0;
        }
    }

    public String formatDamage(AbstractApp app) {
        return CreatureAttackDamage.formatDamageDescription(resolveDamages(app));
    }

    /**
     * Each stored entry is run through makeCopy before its dice modifier is set, and the results
     * go into a new list in the same order. Only the first entry receives the bonuses; later
     * entries keep their dice as stored, and an empty damage list yields an empty result apart
     * from any sneak entry.
     */
    public ArrayList<CreatureAttackDamage> resolveDamages(AbstractApp app) {
        final ArrayList<CreatureAttackDamage> src = attack.getDamages();
        final ArrayList<CreatureAttackDamage> clone = new ArrayList<>(src.size());
        boolean applied = false;
        final CreatureTemplate template = this.attacker.getTemplate();
        for (final CreatureAttackDamage _source : src) {
            final CreatureAttackDamage _clone = _source.makeCopy();

            if ((!applied) && (!applied)) {

                applied = true;
                Dice dice = _clone.getDice();
                int mod = dice.getMod();
                // 127 means no ability is applied to damage
                if (this.attack.getAbilityToDamage() != 127) {

                    int modD = this.attack.resolveDamageModifier(template);
                    // Only a positive ability bonus is scaled; the compound assignment truncates
                    // back to int, so +3 becomes +4 for 2-hand (4.5) and +1 for off-hand (1.5),
                    // while -2 stays -2.
                    if (modD > 0)
                        modD *= attack.getStyle().declareDamageMultiplier();
                    mod += modD;
                }

                if (this.attacker.hasEffects()) {
                    ((GenericEffectModel) this.attacker.getEffects().get(0)).getEffectModifiers();
                    mod += EffectModifiers.getFinalAttackModifiers(this.attacker).getDamageModifier().getModifier();
                }

                if (this.options != null) {
                    mod += this.options.getToDamage();
                    if (this.options.isPowerAttack()) {
                        // The style turns this amount into damage: with ThreeFive and amount 3, a
                        // 2-hand attack adds 6 and a 1-hand attack adds 3.
                        int pa = this.options.getPowerAttack();
                        mod += this.attack.getStyle().resolvePowerAttackDamage(app, template, pa);
                    }
                }

                dice.setMod(mod);
            } else if (!applied && !applied) {

                applied = true;
                Dice dice = _clone.getDice();
                int mod = dice.getMod();
                if (this.options != null)
                    mod += this.options.getToDamage();
                dice.setMod(mod);
            }

            clone.add(_clone);
        }
        // Sneak dice go in as a separate entry after the loop, so they receive none of the bonuses
        // applied above.
        if (this.options != null && this.options.isSneak()) {
            CreatureAttackDamage addMore = new CreatureAttackDamage();
            addMore.setDice(this.options.getSneakDice());
            addMore.addQuality(new CreatureAttackQuality_Sneak());
            clone.add(addMore);
        }

        return clone;
    }

    public void setTarget(final Target_Abstract target) {
        this.target = target;
    }

    public Target_Abstract getTarget() {
        return this.target;
    }

    @Override
    public String toString() {
        return formatName();
    }

    @Override
    public final boolean equals(final Object arg0) {
        return super.equals(arg0);
    }
}
