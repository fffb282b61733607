/*
 * Indexes GenericSpell objects by name in one HashMap and derives new universes or arrays from it:
 * lookup by name, sorted flattening, subsets by included or excluded names, and grouping of names
 * by spell level. Names are unique keys, so when two spells share a name the later one put
 * replaces the earlier.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SpellUniverse implements Serializable {
   private HashMap spellsByName;

   /**
    * Null list entries are logged and skipped.
    */
   public SpellUniverse(List allSpells) {
      this(new HashMap());
      Iterator iter = allSpells.iterator();

      while(iter.hasNext()) {
         GenericSpell spell = (GenericSpell)iter.next();
         if (spell != null) {
            this.spellsByName.put(spell.accessName(), spell);
         } else {
            LoggingManager.warn(SpellUniverse.class, "Null spell found in List of spells");
         }
      }

   }

   public SpellUniverse(GenericSpell[] templates) {
      this(new HashMap());

      for(int templateCursor = 0; templateCursor < templates.length; ++templateCursor) {
         this.spellsByName.put(templates[templateCursor].accessName(), templates[templateCursor]);
      }

   }

   private SpellUniverse(HashMap spellsByName) {
      this.spellsByName = spellsByName;
   }

   public GenericSpell[] accessFlattenedSpells() {
      // Sorting uses the natural ordering of GenericSpell, and each call builds a new array.
      ArrayList flattenedList = new ArrayList(this.spellsByName.values());
      Collections.sort(flattenedList);
      return (GenericSpell[])flattenedList.toArray(new GenericSpell[0]);
   }

   /**
    * Throws SpellNotFoundException carrying the missing name instead of returning null.
    */
   public GenericSpell accessSpell(String spellName) throws SpellNotFoundException {
      GenericSpell spell = (GenericSpell)this.spellsByName.get(spellName);
      if (spell == null) {
         throw new SpellNotFoundException(spellName);
      } else {
         return spell;
      }
   }

   public boolean hasSpell(String spellName) {
      return this.spellsByName.get(spellName) != null;
   }

   public SpellUniverse spawnIntersection(String[] namesToInclude) {
      // The subset holds the same GenericSpell objects as this universe in a new map; unknown
      // names are only logged.
      ArrayList spellIntersection = new ArrayList(namesToInclude.length);

      for(int nameCursor = 0; nameCursor < namesToInclude.length; ++nameCursor) {
         GenericSpell spell = (GenericSpell)this.spellsByName.get(namesToInclude[nameCursor]);
         if (spell != null) {
            spellIntersection.add(spell);
         } else {
            LoggingManager.warn(SpellUniverse.class, "Spell " + namesToInclude[nameCursor] + " not found in universe");
         }
      }

      return new SpellUniverse(spellIntersection);
   }

   public SpellUniverse spawnComplement(String[] namesToExclude) {
      // Each excluded name is removed from the cloned map; names not present are ignored, since
      // HashMap.remove then does nothing.
      HashMap complement = (HashMap)ObjectLibrary.deepCloneUsingSerialization(this.spellsByName);

      for(int nameCursor = 0; nameCursor < namesToExclude.length; ++nameCursor) {
         complement.remove(namesToExclude[nameCursor]);
      }

      return new SpellUniverse(complement);
   }

   public GenericSpell[] spawn(String[] names) {
      // Keeps the order of names and skips unknown ones with a warning; e.g. names {A, missing, B}
      // yield {A, B}.
      ArrayList found = new ArrayList(names.length);

      for(int cursor = 0; cursor < names.length; ++cursor) {
         try {
            found.add(this.accessSpell(names[cursor]));
         } catch (SpellNotFoundException e) {
            LoggingManager.warn(SpellUniverse.class, e.getMessage());
         }
      }

      return (GenericSpell[])found.toArray(new GenericSpell[0]);
   }

   /**
    * Keys are Byte levels and values ArrayLists of names; since the input is sorted, each list is
    * sorted, and levels with no spells have no key.
    */
   public Map spawnLevelList() {
      Map levels = new HashMap();
      GenericSpell[] flattened = this.accessFlattenedSpells();

      for(int spellCursor = 0; spellCursor < flattened.length; ++spellCursor) {
         Byte level = new Byte(flattened[spellCursor].accessLevel());
         ArrayList usersForCurrentLevel = (ArrayList)levels.get(level);
         if (usersForCurrentLevel == null) {
            usersForCurrentLevel = new ArrayList();
            levels.put(level, usersForCurrentLevel);
         }

         usersForCurrentLevel.add(flattened[spellCursor].accessName());
      }

      return levels;
   }
}
