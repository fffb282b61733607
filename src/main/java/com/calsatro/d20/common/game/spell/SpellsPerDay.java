/*
 * Holds base spell slots per day for character levels 1 to 20 and spell levels 0 to 9, where -1
 * (CANNOT_CAST) marks a spell level the class cannot use. Rows are filled one character level at a
 * time from tokens. Queries add ability-score bonus spells from D20Rules and turn CANNOT_CAST into
 * 0 slots.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.D20Rules;
import com.lorbenix.common.logging.LoggingManager;

import java.util.StringTokenizer;

public class SpellsPerDay {
   public static final byte CANNOT_CAST = -1;
   private byte[][] spellsPerDay = new byte[20][10];

   public SpellsPerDay() {
      byte[] cannotCast = new byte[10];

      for(int cannotCastCursor = 0; cannotCastCursor < cannotCast.length; ++cannotCastCursor) {
         cannotCast[cannotCastCursor] = -1;
      }

      // Row 0 is the template array itself and rows 1 to 19 get copies, so every cell starts as
      // CANNOT_CAST.
      this.spellsPerDay[0] = cannotCast;

      for(int cursor = 1; cursor < this.spellsPerDay.length; ++cursor) {
         System.arraycopy(cannotCast, 0, this.spellsPerDay[cursor], 0, cannotCast.length);
      }

   }

   public void assignSpellsForLevel(int characterLevel, StringTokenizer spellsPerDayTokenizer) {
      int tableColumnCursor = 0;

      while(spellsPerDayTokenizer.hasMoreTokens()) {
         String spellsPerDayString = null;

         try {
            spellsPerDayString = spellsPerDayTokenizer.nextToken();
            if (spellsPerDayString.equals("-")) {
               // characterLevel is 1-based. The index is evaluated before the token is parsed, so
               // a bad number still advances the column and leaves that cell unchanged; e.g.
               // tokens 1, x, 2 set columns 0 and 2. An eleventh token overruns the ten columns
               // and is logged as severe.
               this.spellsPerDay[characterLevel - 1][tableColumnCursor++] = -1;
            } else {
               this.spellsPerDay[characterLevel - 1][tableColumnCursor++] = Byte.parseByte(spellsPerDayString);
            }
         } catch (NumberFormatException e) {
            LoggingManager.warn(SpellsPerDay.class, "Invalid spells per day token: " + spellsPerDayString);
         } catch (Exception e) {
            LoggingManager.severe(SpellsPerDay.class, "Failed to parse spells per day", e);
         }
      }

   }

   public byte[] accessSpellsPerDay(int characterLevel, int characterAbilityScore) {
      // Returns a new array and leaves the stored row unchanged; each sum is cast to byte.
      byte[] spellLevelList = this.spellsPerDay[characterLevel - 1];
      byte[] modifiedSpellLevelList = new byte[spellLevelList.length];

      for(int spellLevelCursor = 0; spellLevelCursor < spellLevelList.length; ++spellLevelCursor) {
         if (spellLevelList[spellLevelCursor] != -1) {
            modifiedSpellLevelList[spellLevelCursor] = (byte)(spellLevelList[spellLevelCursor] + D20Rules.Spell.getBonusSpells(spellLevelCursor, characterAbilityScore));
         } else {
            modifiedSpellLevelList[spellLevelCursor] = 0;
         }
      }

      return modifiedSpellLevelList;
   }

   public byte accessSpellsPerDay(int characterLevel, int spellLevel, int characterAbilityScore) {
      byte spellSlots = this.spellsPerDay[characterLevel - 1][spellLevel];
      if (spellSlots != -1) {
         spellSlots += D20Rules.Spell.getBonusSpells(spellLevel, characterAbilityScore);
      } else {
         spellSlots = 0;
      }

      return spellSlots;
   }
}
