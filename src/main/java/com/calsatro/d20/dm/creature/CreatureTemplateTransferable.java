/*
 * Wraps one creature template for Swing drag-and-drop or clipboard transfer, offering it either as
 * the template object itself or as its name string. A caller first checks or lists the flavors,
 * then calls getTransferData with one of the two advertised flavors; any other flavor raises
 * UnsupportedFlavorException.
 */
package com.calsatro.d20.dm.creature;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class CreatureTemplateTransferable implements Transferable {
   private CreatureTemplate template;
   public static final DataFlavor FLAVOR = new DataFlavor(CreatureTemplate.class, "Creature Template");
   /**
    * The template flavor is listed ahead of the plain string flavor, and this same shared array is
    * handed to every caller of getTransferDataFlavors.
    */
   private static DataFlavor[] FLAVORS = new DataFlavor[]
                                                        {FLAVOR, DataFlavor.stringFlavor};
   
   public CreatureTemplateTransferable(final CreatureTemplate template) {
      this.template = template;
   }
   
   public DataFlavor[] getTransferDataFlavors() {
      return FLAVORS;
   }
   
   public boolean isDataFlavorSupported(final DataFlavor flavor) {
      for(int i = 0; i < FLAVORS.length; i++) {
         if(FLAVORS[i].equals(flavor)) {
            return true;
         }
      }
      return false;
   }
   
   public Object getTransferData(final DataFlavor flavor)throws UnsupportedFlavorException,IOException {
      if(!isDataFlavorSupported(flavor))
         throw new UnsupportedFlavorException(flavor);
      
      // For a string request the receiver gets only the template's name, not the template object.
      if(flavor.equals(DataFlavor.stringFlavor))
         return this.template.getName();
      else if (flavor.equals(FLAVOR))
         return this.template;
      
      // Reached only if FLAVORS gains a flavor that has no branch above.
      throw new IllegalStateException("Unsupported data type");
   }
}
