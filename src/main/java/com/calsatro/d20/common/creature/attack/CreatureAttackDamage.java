/*
 * Represents one line of damage: dice plus a set of qualities such as Slash or Fire, together with
 * the amounts from its last roll. rollRawDamage rolls the dice and applies the crit and
 * Critical-quality rules. It then clamps the result to a minimum and passes it through damage
 * reduction and elemental resistance for the target, recording how much each removed. After a
 * roll, getRawDamage gives the amount before reductions and accessFinalDamage the amount left.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class CreatureAttackDamage implements Serializable {

   private Dice dice;
   private LinkedHashSet<CreatureAttackQuality> qualities;
   /**
    * Holds the working total during a roll; afterwards it equals finalDamage plus both recorded
    * reductions.
    */
   private int rawDamage;
   private int reductionAmount;
   private int resistanceAmount;
   private int finalDamage;
   private boolean enabled;

   public CreatureAttackDamage() {
      this.qualities = new LinkedHashSet<CreatureAttackQuality>();
      this.dice = new Dice(1, 6);
      this.rawDamage = 0;
      this.finalDamage = 0;
      this.reductionAmount = 0;
      this.resistanceAmount = 0;
      this.enabled = true;
   }

	public void assignFinalDamage(final int finalDamage) {
		this.finalDamage = finalDamage;
	}

	/**
	 * @return final damage after modifiers are applied.
	 */
	public int accessFinalDamage() {
		return this.finalDamage;
	}

	public void assignEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return {@code true} if this damage should be rolled, {@code false} otherwise.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	public void setDice(Dice dice) {
      this.dice = dice;
   }

   public Dice getDice() {
      return this.dice;
   }

   /**
    * The qualities that hasElementalQuality treats as elemental.
    */
   private static final CreatureAttackQuality[] ELEMENTAL_QUALITIES = { new CreatureAttackQuality_Fire(), new CreatureAttackQuality_Acid(),
         new CreatureAttackQuality_Cold(), new CreatureAttackQuality_Electricity(), new CreatureAttackQuality_Sonic(), new CreatureAttackQuality_Arcane(), new CreatureAttackQuality_Necrotic(), new CreatureAttackQuality_Poison(), new CreatureAttackQuality_Psychic(), new CreatureAttackQuality_Radiant(),
         new CreatureAttackQuality_Thunder() };

   private boolean hasElementalQuality() {
      for (CreatureAttackQuality elementalQuality : ELEMENTAL_QUALITIES) {
         if (hasQuality(elementalQuality))
            return true;
      }
      return false;
   }

   public int rollRawDamage(ResolvedCreatureAttack resolved) {
		boolean forceZeroDamage = false;

		DeclaredCreatureAttack expression = resolved.getAttack();
		CreatureAttack attack = expression.getAttack();

      this.rawDamage = this.dice.simpleRoll();

		boolean isCrit = resolved.isCrit();

      StringBuffer resultBuf = new StringBuffer("Rolling damage for ");
		resultBuf.append(expression.formatName());
      resultBuf.append(" = ").append(this.rawDamage).append('.');

      if (isCrit) {
			// Extra crit damage applies only to Slash, Bash or Pierce damage that carries neither
			// Sneak nor Critical; any other line keeps its single roll on a crit.
			if ((hasQuality(new CreatureAttackQuality_Slash()) || hasQuality(new CreatureAttackQuality_Bash()) || hasQuality(new CreatureAttackQuality_Pierce())) && !hasQuality(new CreatureAttackQuality_Sneak()) && !hasQuality(new CreatureAttackQuality_Critical())) {
            resultBuf.append("  Additional damage: ");

            // The first is already accounted for, so start at 1 not 0
            byte critMultiplier = attack.getCritMultiplier();
				if (critMultiplier == 1)
					this.rawDamage = this.dice.getNum() * this.dice.getSides() + this.dice.getMod();
				else
					for (int critLoop = 1; critLoop < critMultiplier; critLoop++) {

                  if (critLoop != 1)
                     resultBuf.append(", ");

                  int currentRoll = this.dice.simpleRoll();
                  resultBuf.append(currentRoll);

                  this.rawDamage += currentRoll;
            }
         }
		} else {
			// Non-crit, but the weapon is only good for crits
			if (hasQuality(new CreatureAttackQuality_Critical())) {
				// The log text is discarded, so only an empty message is logged for a line that is
				// zeroed this way.
				resultBuf = new StringBuffer("");
            this.rawDamage = 0;
				forceZeroDamage = true;
         }
      }

		LoggingManager.info(CreatureAttackDamage.class, resultBuf.toString());

		// A total below 1 becomes 1 when the dice have sides and the Critical rule did not zero
		// it; otherwise it becomes 0.
		if (this.rawDamage < 1)
			if (this.dice.getSides() != 0 && !forceZeroDamage)
				this.rawDamage = 1;
			else
				this.rawDamage = 0;

		// Reduction
		Target_Abstract target = expression.getTarget();
		int preDample = this.rawDamage;
		// Reset so that amounts from an earlier roll never carry over into this one.
		this.reductionAmount = 0;
		this.resistanceAmount = 0;
		this.rawDamage = new CreatureDamageReduction().applyDamageReduction(this, target, this.rawDamage);
		if (preDample != this.rawDamage) {
			this.reductionAmount = preDample - this.rawDamage;
			preDample = this.rawDamage;
		}

		// Elemental resistance
		this.rawDamage = CreatureElementalResistance.applyElementalResistance(this, target, this.rawDamage);
		// Worked case: raw 8 reduced to 5 gives reductionAmount 3, and resistance down to 2 gives
		// resistanceAmount 3, so finalDamage is 2 and rawDamage is restored to 8.
		if (preDample != this.rawDamage)
			this.resistanceAmount = preDample - this.rawDamage;

		this.finalDamage = this.rawDamage;
		this.rawDamage = this.rawDamage + this.reductionAmount + this.resistanceAmount;

		return this.finalDamage;
	}

   public int getRawDamage() {
      return this.rawDamage;
   }

   public boolean hasQuality(CreatureAttackQuality quality) {
      // The lookup depends on the quality's equals and hashCode, since rollRawDamage passes
      // freshly created instances.
      return this.qualities.contains(quality);
   }

   public void addQuality(CreatureAttackQuality quality) {
      this.qualities.add(quality);
   }

   public void removeQuality(CreatureAttackQuality quality) {
      this.qualities.remove(quality);
   }

	@Deprecated
   public void setQualities(LinkedHashSet<CreatureAttackQuality> qualities) {
      this.qualities = qualities;
   }

   public LinkedHashSet<CreatureAttackQuality> getQualities() {
      return this.qualities;
   }

   public String formatDescription() {
      StringBuffer szDescrip = new StringBuffer(this.dice.toString());
      szDescrip.append(" ").append(formatQualities());
      return szDescrip.toString();
   }

   public String formatQualities() {
      StringBuilder n = new StringBuilder();
      // Names are joined with " and " in insertion order; an empty set yields an empty string,
      // which leaves formatDescription with a trailing space.
      for (Iterator<CreatureAttackQuality> iter = this.qualities.iterator(); iter.hasNext();) {
         n.append(iter.next().declareName());
         if (iter.hasNext())
            n.append(" and ");
      }
      return n.toString();
   }

   public String toString() {
		return formatDescription();
	}

   public static String formatDamageDescription(Collection<CreatureAttackDamage> dmg) {
      StringBuffer result = new StringBuffer();
      // Damage lines are joined with " plus "; an empty collection yields an empty string.
      for (Iterator<CreatureAttackDamage> iter = dmg.iterator(); iter.hasNext();) {
         CreatureAttackDamage creatureAttackDamage = iter.next();

         result.append(creatureAttackDamage.formatDescription());

         if (iter.hasNext())
            result.append(" plus ");
      }
      return result.toString();
   }

	public CreatureAttackDamage makeCopy() {
		// A serialization copy also duplicates the dice and the quality set, so nothing is shared
		// with the original.
		return (CreatureAttackDamage) ObjectLibrary.deepCloneUsingSerialization(this);
	}
}
