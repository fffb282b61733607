package com.calsatro.d20.dm.creature;

import java.util.ArrayList;

public class CreatureCompendium {
   private ArrayList creatures = new ArrayList();

   /**
    * @param creatures The creatures to set.
    */
   public void setCreatures(final ArrayList creatures) {
      // Keeps the caller's list itself, so later changes to that list show through getCreatures.
      this.creatures = creatures;
   }

   /**
    * @return Returns the creatures.
    */
   public ArrayList getCreatures() {
      return creatures;
   }

}
