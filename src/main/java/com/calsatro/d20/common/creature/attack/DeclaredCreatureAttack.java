/*
 * Works out the to-hit bonus and the damage list for one attack that a creature has declared. It
 * uses the attack returned by deepCloneUsingSerialization, the attacker, an optional target and
 * optional AttackOptionsMemory. resolveToHit adds up base attack bonus, size, the attack's own
 * modifier, effects, the iterative penalty, a flat bonus and option bonuses. resolveDamages
 * applies the damage modifiers to the first damage entry only, and adds a separate sneak entry
 * when the options ask for one. Attacker and options can be replaced at any time, so each call
 * reflects the state at that moment.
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
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;

public final class DeclaredCreatureAttack implements Serializable {
	private final CreatureAttack attack;
	/**
	 * Position of this attack in a run of attacks. Every step above zero costs 5 to hit.
	 */
	private final int attackIndex;
	private AbstractCreatureInPlay attacker;
	private Target_Abstract target;
	private AttackOptionsMemory options;
	/**
	 * Being transient, the mark is false again after a serialization round trip.
	 */
	private transient boolean playerMarked;

	public DeclaredCreatureAttack(CreatureAttack attack_untrusted, int attack_untrusted_index, AbstractCreatureInPlay attacker_untrusted) {
		this.attack = (CreatureAttack) ObjectLibrary.deepCloneUsingSerialization(attack_untrusted);
		this.attackIndex = attack_untrusted_index;
		this.attacker = attacker_untrusted;
	}

	public void markPlayer() {
		this.playerMarked = true;
	}

	public boolean isMarkedPlayer() {
		return playerMarked;
	}

	public CreatureAttack getAttack() {
		return this.attack;
	}

	public AbstractCreatureInPlay getAttacker() {
		return this.attacker;
	}

	/**
	 * Resets an out-of-range defense to the first choice. With 4 choices, a defense of 5 becomes
	 * 0.
	 */
	public void sanityCheckDefense(AbstractApp app) {
		if (this.attack.getDefense() >= AttackOptionsMemory.buildDefenseChoices(app).length)
			this.attack.setDefense((byte) 0);
	}

	public String resolveDefense(AbstractApp app) {
		byte def = this.attack.getDefense();
		String[] defs = AttackOptionsMemory.buildDefenseChoices(app);
		if (def < defs.length)
			return defs[def];

		// Out-of-range defenses get a generated label. With 3 choices, a defense of 3 gives
		// "Custom1" and 4 gives "Custom2".
		return "Custom" + (def - defs.length + 1);
	}

	public void setAttacker(AbstractCreatureInPlay attacker) {
		this.attacker = attacker;
	}

	public void setOptions(AttackOptionsMemory options) {
		this.options = options;
	}

	public AttackOptionsMemory getOptions() {
		return this.options;
	}

	public String formatName() {
		return this.attack.getName();
	}

	public String formatToHit(AbstractApp app) {
		return D20LF.Frmt.formatPlusMinus(resolveToHit(app));
	}

	/**
	 * Example: BAB 6, size +1, attack modifier +3, no effects, index 1 (-5), attack to-hit 0 and
	 * flanking (+2) give 7.
	 */
	public int resolveToHit(AbstractApp app) {
		CreatureTemplate chassis = this.attacker.getTemplate();

		int bab = chassis.getClasses().resolveBAB(app, chassis);
		byte s = chassis.getSize();
		int modSize = D20Rules.Size.getMod(s);
		int mod = bab + modSize + this.attack.resolveAttackModifier(chassis);

		if (this.attacker.hasEffects()) {
			GenericEffectModel gem = this.attacker.getEffects().get(0);
			gem.getEffectModifiers();
			mod += EffectModifiers.getFinalAttackModifiers(this.attacker).getToHitModifier().getModifier();
		}

		// Index 0 has no penalty, index 1 gives -5 and index 2 gives -10.
		if (this.attackIndex > 0) {
			mod -= this.attackIndex * 5;
		}

		mod += this.attack.getToHit();

		// With no options set, none of the situational modifiers below apply.
		if (this.options != null) {
			mod += this.options.getToHit();

			if (this.options.isFlank()) {
				mod += 2;
			}

			if (this.options.isPowerAttack()) {
				mod -= resolvePowerAttackPenalty(app);
			}
		}

		return mod;
	}

	/**
	 * Reached only when options are set and power attack is on. ThreeFive uses the amount chosen
	 * in the options. Pathfinder derives the penalty from BAB: BAB 8 gives 8/4+1 = 3, and BAB 3
	 * gives 1. Any other rule is logged and yields 0.
	 */
	private int resolvePowerAttackPenalty(AbstractApp app) {
		D20Rules.PowerAttack type = app.getAdditionalRules().getPowerAttack();
		switch (type) {
		case ThreeFive:
			return this.options.getPowerAttack();
		case Pathfinder:
			CreatureTemplate chassis = this.attacker.getTemplate();
			int bab = chassis.getClasses().resolveBAB(app, chassis);
			return bab / 4 + 1;
		default:
			LoggingManager.severe(DeclaredCreatureAttack.class, "Unsupported power attack: " + type);
		}
		return 0;
	}

	public String formatDamage(AbstractApp app) {
		return CreatureAttackDamage.formatDamageDescription(resolveDamages(app));
	}

	/**
	 * Builds a new list from makeCopy results, so the modifiers go onto copies and not onto the
	 * attack's own list. An empty damage list gives an empty result, or just the sneak entry.
	 */
	public ArrayList<CreatureAttackDamage> resolveDamages(AbstractApp app) {
		ArrayList<CreatureAttackDamage> damages = this.attack.getDamages();
		ArrayList<CreatureAttackDamage> copies = new ArrayList<CreatureAttackDamage>(damages.size());

		boolean pending = false;
		CreatureTemplate chassis = this.attacker.getTemplate();

		for (CreatureAttackDamage dmg : damages) {
			CreatureAttackDamage copy = dmg.makeCopy();
			// The pending flag means only the first damage entry gets the ability, effect and
			// option modifiers.
			if (!pending) {
				pending = true;

				Dice d = copy.getDice();
				int mod = d.getMod();

				if (this.attack.getAbilityToDamage() != D20Rules.Ability.NONE) {
					int abilityMod = this.attack.resolveDamageModifier(chassis);
					// Only a positive ability modifier is scaled by the style multiplier, and the
					// cast truncates it: +3 at 1.5 gives 4. A negative modifier is added unscaled.
					if (abilityMod > 0) {
						double multiplier = this.attack.getStyle().declareDamageMultiplier();
						abilityMod = (int) (abilityMod * multiplier);
					}
					mod += abilityMod;
				}

				if (this.attacker.hasEffects()) {
					GenericEffectModel gem = this.attacker.getEffects().get(0);
					gem.getEffectModifiers();
					mod += EffectModifiers.getFinalAttackModifiers(this.attacker).getDamageModifier().getModifier();
				}

				if (this.options != null) {
					mod += this.options.getToDamage();

					if (this.options.isPowerAttack()) {
						int powerAttack = this.options.getPowerAttack();
						mod += this.attack.getStyle().resolvePowerAttackDamage(app, chassis, powerAttack);
					}
				}

				d.setMod(mod);
			} else if (!pending) {
				pending = true;

				Dice d = copy.getDice();
				int mod = d.getMod();

				if (this.options != null) {
					mod += this.options.getToDamage();
				}

				d.setMod(mod);
			}

			copies.add(copy);
		}

		// Sneak dice become their own entry tagged with the sneak quality, instead of adding to
		// any dice modifier.
		if ((this.options != null) && (this.options.isSneak())) {
			CreatureAttackDamage extra = new CreatureAttackDamage();
			extra.setDice(this.options.getSneakDice());
			extra.addQuality(new CreatureAttackQuality_Sneak());
			copies.add(extra);
		}

		return copies;
	}

	public void setTarget(Target_Abstract target) {
		this.target = target;
	}

	public Target_Abstract getTarget() {
		return this.target;
	}

	@Override
	public String toString() {
		return formatName();
	}

	/**
	 * The class extends only Object, so equality is identity. Being final, no subclass can change
	 * that.
	 */
	@Override
	public final boolean equals(Object obj) {
		return super.equals(obj);
	}
}
