/*
 * Holds a spell name parsed from a pipe-delimited representation and compares, hashes and orders
 * templates by that name alone.
 */
package com.calsatro.d20.common.game.spell;

import java.util.StringTokenizer;

public class SpellTemplate implements Comparable {
   private String name;
   private static final String NAME_DELIMITER = "|";

   public SpellTemplate(String templateRepresentation) throws SpellMalformedException {
      // Only the first token becomes the name; StringTokenizer skips empty tokens, so
      // "|Fireball|x" gives "Fireball". Input with no tokens makes nextToken throw, which becomes
      // a SpellMalformedException named "Unnamed Spell".
      StringTokenizer tokenizer = new StringTokenizer(templateRepresentation, "|");

      try {
         this.name = tokenizer.nextToken();
         if (this.name.length() == 0) {
            throw new SpellMalformedException("Spell has empty name");
         }
      } catch (SpellMalformedException e) {
         throw e;
      } catch (Exception e) {
         throw new SpellMalformedException(this.name != null ? this.name : "Unnamed Spell");
      }
   }

   public String accessName() {
      return this.name;
   }

   public boolean equals(Object obj) {
      return this.name.equals(((SpellTemplate)obj).name);
   }

   public int hashCode() {
      return this.name.hashCode();
   }

   public int compareTo(Object o) {
      if (o instanceof SpellTemplate) {
         return this.name.compareTo(((SpellTemplate)o).name);
      } else {
         return 0;
      }
   }
}
