/*
 * Holds one fixed set of attack modifiers (hit and damage bonuses, flanking, sneak dice, power
 * attack) plus the attacks they were last resolved into, and turns the modifiers into a short
 * summary line. The constructor sets the modifier fields once; only the attack array can change
 * later, through setAttacks. A static helper merges the built-in defense names with the
 * application's custom ones.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.Dice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttackOptionsMemory implements Serializable {
   public static final String[] NAMES = { "AC", "Flat", "Touch" };

   private final int toHit;
   private final int toDamage;
   private final boolean flank;
   private final boolean sneak;
   private final Dice sneakDice;
   private final boolean powerAttack;
   private final int powerAttackValue;

   /**
    * Stays null from construction until setAttacks is called, so getAttacks may return null.
    */
   private DeclaredCreatureAttack[] attacks;

   public AttackOptionsMemory() {
      // Defaults are no bonuses and no flanking, with sneak off but 1d6 sneak dice kept ready, and
      // power attack off at 0.
      this(0, 0, false, false, new Dice(1, 6), false, 0);
   }

   public AttackOptionsMemory(int toHit, int toDamage, boolean flank, boolean sneak, Dice sneakD6, boolean power, int powerValue) {
      this.toHit = toHit;
      this.toDamage = toDamage;
      this.flank = flank;
      this.sneak = sneak;
      this.sneakDice = sneakD6;
      this.powerAttack = power;
      this.powerAttackValue  = powerValue;
      this.attacks = null;
   }

   /**
    * The result lists the three built-in names first, then the custom ones in their order; e.g.
    * custom {"Will"} gives {"AC", "Flat", "Touch", "Will"}.
    */
   public static String[] buildDefenseChoices(AbstractApp app) {
      String[] custom = app.accessCustomDefense();
      String[] defenses;
      if (null != custom) {
         defenses = new String[NAMES.length + custom.length];
         System.arraycopy(NAMES, 0, defenses, 0, NAMES.length);
         System.arraycopy(custom, 0, defenses, NAMES.length, custom.length);
      } else {
         // With no custom defenses the shared NAMES array itself is returned, so writing into the
         // result changes NAMES for every caller.
         defenses = NAMES;
      }
      return defenses;
   }

   public void setAttacks(DeclaredCreatureAttack[] resolvedAttacks) {
      this.attacks = resolvedAttacks;
   }

   public DeclaredCreatureAttack[] getAttacks() {
      return this.attacks;
   }

   public int getToHit() {
      return this.toHit;
   }

   public int getToDamage() {
      return this.toDamage;
   }

   public boolean isFlank() {
      return this.flank;
   }

   public boolean isSneak() {
      return this.sneak;
   }

   public Dice getSneakDice() {
      return this.sneakDice;
   }

   public boolean isPowerAttack() {
      return this.powerAttack;
   }

   public int getPowerAttack() {
      return this.powerAttackValue;
   }

   /**
    * Joins one phrase per active modifier with ", " in a fixed order: hit, damage, flanking,
    * sneak, power attack. It returns null, not an empty string, when none is active; e.g. only
    * flanking and power attack 3 gives "flanking, power attack 3".
    */
   public String formatDescription() {
      List<String> modList = new ArrayList<String>();
      if (this.toHit != 0)
         modList.add(D20LF.Game.formatMod(this.toHit) + " to hit");
      if (this.toDamage != 0)
         modList.add(D20LF.Game.formatMod(this.toDamage) + " to dmg");
      if (this.flank)
         modList.add("flanking");
      if (this.sneak)
         modList.add("sneak " + this.sneakDice);
      if (this.powerAttack)
         modList.add("power attack " + this.powerAttackValue);
      if (modList.isEmpty())
         return null;

      StringBuffer buf = new StringBuffer();
      for (Iterator<String> iter = modList.iterator(); iter.hasNext();) {
         buf.append(iter.next());
         if (iter.hasNext())
            buf.append(", ");
      }
      return buf.toString();
   }
}
