/*
 * Describes one creature attack: its name, flat hit bonus, list of damage lines, which abilities
 * feed hit and damage, critical range and multiplier, style and a defense byte. Attack kinds are
 * stored only as that ability pair: melee, range, thrown and finesse each set abilityToHit and
 * abilityToDamage, and the resolve methods read them back against a creature template. Copies are
 * made by serializing the whole object, so every field's type must be Serializable. Formatting
 * helpers produce the crit and ability texts.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.Named;

import java.io.Serializable;
import java.util.ArrayList;

public class CreatureAttack implements Named, Serializable {
   private String name = "slam";
   private short toHit = 0;

   /**
    * Each entry is one separately rolled line of damage; the list is handed out and replaced by
    * reference.
    */
   private ArrayList<CreatureAttackDamage> damages;

   /**
    * Set to null by the constructor and by setType; no shown code gives it another value.
    */
   private CreatureAttackType type;

   /**
    * Ability codes from D20Rules.Ability, where NONE means that side gets no ability bonus.
    */
   private byte abilityToHit;
   private byte abilityToDamage;
   private byte critMinThreat;
   private byte critMultiplier;
   private boolean attackCascading;
   private CreatureAttackStyle style;

   private boolean[] groups;
   private byte defense;

   public CreatureAttack() {
      // A new attack starts as a one-handed melee attack with one damage line of 1d6 carrying the
      // Bash quality, threatening on 20 for x2.
      CreatureAttackDamage initialDamage = new CreatureAttackDamage();
      initialDamage.addQuality(new CreatureAttackQuality_Bash());

      this.damages = new ArrayList<CreatureAttackDamage>();
      this.damages.add(initialDamage);

      this.type = null;
      setToMelee();
      this.critMinThreat = 20;
      this.critMultiplier = 2;
      this.attackCascading = false;
      this.style = new CreatureAttackStyle_1Hand();

      // Five flags for the deprecated group accessors; an index outside 0 to 4 throws
      // ArrayIndexOutOfBoundsException.
      this.groups = new boolean[5];

      this.defense = 0;
   }

   public CreatureAttack makeCopy() {
      return (CreatureAttack) ObjectLibrary.deepCloneUsingSerialization(this);
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   public void setToHit(short bonus) {
      this.toHit = bonus;
   }

   public short getToHit() {
      return this.toHit;
   }

   public void setDamages(ArrayList<CreatureAttackDamage> damages) {
      this.damages = damages;
   }

   public ArrayList<CreatureAttackDamage> getDamages() {
      return this.damages;
   }

   public String formatDamageDescription() {
      return CreatureAttackDamage.formatDamageDescription(this.damages);
   }

   public int resolveAttackModifier(CreatureTemplate template) {
		// Returns 0 for NONE without consulting the template, so the template is read only when an
		// ability is set.
		if (this.abilityToHit == D20Rules.Ability.NONE)
			return 0;
		else
			return template.accessAbilityMod(this.abilityToHit);
   }

   public int resolveDamageModifier(CreatureTemplate template) {
		if (this.abilityToDamage == D20Rules.Ability.NONE)
			return 0;
		else
			return template.accessAbilityMod(this.abilityToDamage);
   }

   public void assumeType(CreatureAttackType type) {
      // Picks the ability pair by the type's class; null or any other subclass leaves both
      // abilities as they were.
      if (type instanceof CreatureAttackType_Melee)
			setToMelee();
		else if (type instanceof CreatureAttackType_Range)
			setToRange();
		else if (type instanceof CreatureAttackType_Thrown)
			setToThrown();
		else if (type instanceof CreatureAttackType_Finesse)
			setToFinesse();
   }

	@Deprecated
   public void setType(CreatureAttackType type) {
		assumeType(type);
		// Only the ability pair is kept; the type object itself is dropped.
		this.type = null;
   }

	@Deprecated
   public CreatureAttackType getType() {
      return this.type;
   }

   public void setCritMinThreat(byte threat) {
      // Accepts 1 to 20 inclusive; e.g. 19 means the attack threatens on a roll of 19 or 20.
      if (threat > 20)
         throw new IllegalArgumentException("Threat must be <= 20");
      if (threat < 1)
         throw new IllegalArgumentException("Threat must be >= 1");
      this.critMinThreat = threat;
   }

   public byte getCritMinThreat() {
      return this.critMinThreat;
   }

   public void setCritMultiplier(byte mult) {
      // No range check here, unlike the threat setter; a value of 1 is shown as "Max" by
      // formatCritDescription and maximises damage when rolled.
      this.critMultiplier = mult;
   }

   public byte getCritMultiplier() {
      return this.critMultiplier;
   }

   public void setAttackCascading(boolean attackCascading) {
      this.attackCascading = attackCascading;
   }

   public boolean isAttackCascading() {
      return this.attackCascading;
   }

   public void setStyle(CreatureAttackStyle style) {
      this.style = style;
   }

   public CreatureAttackStyle getStyle() {
      return this.style;
   }

	@Deprecated
   public boolean isInGroup(int group) {
      return this.groups[group];
   }

	@Deprecated
   public void setInGroup(int group, boolean isIn) {
      this.groups[group] = isIn;
   }

	@Deprecated
   public void setGroups(boolean[] groups) {
      this.groups = groups;
   }

	@Deprecated
   public boolean[] getGroups() {
      return this.groups;
   }

   public String toString() {
      // Damage
      StringBuffer dmg = new StringBuffer("dmg todo");

      return new String(dmg);
   }

   /**
    * Default parts are omitted: threat 20 with multiplier 2 gives just "x2", threat 19 with
    * multiplier 3 gives "19-20x3", threat 18 with multiplier 2 gives "18-20", and threat 20 with
    * multiplier 1 gives "Max".
    */
   public String formatCritDescription() {
      boolean bAbbCrit = false;
      boolean bAbbMult = false;

      // Abbreviate crit?
      if (this.critMinThreat != 20) {
         bAbbCrit = true;
      }

      // Abbreviate multiplier?
      if (this.critMultiplier != 2) {
         bAbbMult = true;
      }

      String szAbbCrit = Byte.toString(this.critMinThreat) + "-20";
      String szAbbMult = "x" + Byte.toString(this.critMultiplier);
      if (szAbbMult.equalsIgnoreCase("x1")) {
         szAbbMult = "Max";
      }

      String szDescrip = "";
      if (bAbbCrit && bAbbMult) {
         szDescrip = szAbbCrit + szAbbMult;
      } else if (bAbbCrit) {
         szDescrip = szAbbCrit;
      } else if (bAbbMult) {
         szDescrip = szAbbMult;
      } else {
         szDescrip += szAbbMult;
      }
      return szDescrip;
   }

   public void setToMelee() {
      // Melee uses Strength for both hit and damage.
      this.abilityToHit = D20Rules.Ability.STR;
      this.abilityToDamage = D20Rules.Ability.STR;
   }

   public void setToRange() {
      this.abilityToHit = D20Rules.Ability.DEX;
      // Ranged damage gets no ability bonus.
      this.abilityToDamage = D20Rules.Ability.NONE;
   }

   public void setToThrown() {
		this.abilityToHit = D20Rules.Ability.DEX;
		this.abilityToDamage = D20Rules.Ability.STR;
   }

	public void setToFinesse() {
		// Finesse sets the same pair as thrown: Dexterity to hit, Strength to damage.
		this.abilityToHit = D20Rules.Ability.DEX;
		this.abilityToDamage = D20Rules.Ability.STR;
	}

   /**
    * Formats as "hit/damage". For example, setToRange gives the name of DEX followed by
    * "/-".
    */
   public String formatAbilityMod() {
      StringBuilder b = new StringBuilder();
      
      if (this.abilityToHit != D20Rules.Ability.NONE)
         b.append(D20Rules.Ability.getName(this.abilityToHit));
      else
         b.append('-');
      
      b.append('/');

      if (this.abilityToDamage != D20Rules.Ability.NONE)
         b.append(D20Rules.Ability.getName(this.abilityToDamage));
      else
         b.append('-');

      return b.toString();
   }

	public byte getAbilityToDamage() {
		return this.abilityToDamage;
	}

	public byte getAbilityToHit() {
		return this.abilityToHit;
	}

	public void setAbilityToDamage(final byte abilityToDamage) {
		this.abilityToDamage = abilityToDamage;
	}

	public void setAbilityToHit(final byte abilityToHit) {
		this.abilityToHit = abilityToHit;
	}

   public byte getDefense() {
      return this.defense;
   }

   public void setDefense(final byte defense) {
      this.defense = defense;
   }
}
