/*
 * Read-only table model of item templates with image, name, info, quantity and weight columns.
 * Rows are indexed through the base class's filtered list, and the lookup and removal methods map
 * filtered row indices back to templates. Changes go to the full list, after which the last filter
 * is reapplied. The filter matches name and info without regard to case, and the weight text and
 * quantity literally.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.lf.table.AbstractTableModelBackedByFilteredList;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GenericItemInventoryTableModel extends AbstractTableModelBackedByFilteredList<ItemTemplate> {
   private static final String[] COLUMNS = new String[]{"", "Name", "Description", "#", "Weight"};
   private final ImageProvider imageProvider;

   public GenericItemInventoryTableModel(ImageProvider imageProvider) {
      this.assignList(new ArrayList());
      this.imageProvider = imageProvider;
   }

   public String[] declareColumns() {
      return COLUMNS;
   }

   /**
    * Column 0 looks up the image by image ID, weight is boxed as a Float, and any unknown column
    * shows "?".
    */
   public Object resolveValue(ItemTemplate item, int col) {
      switch(col) {
      case 0:
         return this.imageProvider.getItemImage(item.accessImageID());
      case 1:
         return item.accessName();
      case 2:
         return item.accessInfo();
      case 3:
         return item.accessQuantity();
      case 4:
         return new Float(item.accessWeight());
      default:
         return "?";
      }
   }

   /**
    * Declares column 3 as Integer and column 4 as Float; all other columns use the base class's
    * type.
    */
   public Class<?> getColumnClass(int columnIndex) {
      if (columnIndex == 3) {
         return Integer.class;
      } else {
         return columnIndex == 4 ? Float.class : super.getColumnClass(columnIndex);
      }
   }

   /**
    * The index refers to the filtered list, not the full list.
    */
   public ItemTemplate accessItem(int filteredRow) {
      return this.accessFilteredList().get(filteredRow);
   }

   public final ItemTemplate[] accessItems(int[] filteredRows) {
      List<ItemTemplate> filtered = this.accessFilteredList();
      ItemTemplate[] array = new ItemTemplate[filteredRows.length];

      for(int i = 0; i < filteredRows.length; ++i) {
         array[i] = filtered.get(filteredRows[i]);
      }

      return array;
   }

   /**
    * Resolves every template before removing any, so indices cannot shift partway through.
    * List.remove drops the first equal element, and a shortfall is logged while the returned list
    * still holds every requested template; removing rows [0, 2] from 5 items should leave 3.
    */
   public ArrayList<ItemTemplate> removeItems(int[] filteredRows) {
      List<ItemTemplate> filteredItems = this.accessFilteredList();
      ArrayList<ItemTemplate> toRemove = new ArrayList();

      int i;
      for(i = 0; i < filteredRows.length; ++i) {
         toRemove.add(filteredItems.get(filteredRows[i]));
      }

      List<ItemTemplate> list = this.accessList();
      int countPrior = list.size();
      Iterator<ItemTemplate> it = toRemove.iterator();

      while(it.hasNext()) {
         ItemTemplate removing = it.next();
         list.remove(removing);
      }

      int countRemoved = countPrior - list.size();
      if (countRemoved != filteredRows.length) {
         LoggingManager.severe(GenericItemInventoryTableModel.class, "Only removed: " + countRemoved + " instead of the expected: " + filteredRows.length);
      }

      this.recognizeLastKnownFilter();
      return toRemove;
   }

   /**
    * Inserts at the top of the full list. Reapplying the filter reports a full data change.
    */
   public final void newItem(ItemTemplate item) {
      List list = this.accessList();
      list.add(0, item);
      this.recognizeLastKnownFilter();
   }

   /**
    * Appends to the end, whereas newItem inserts at the top.
    */
   public final void newItems(ItemTemplate[] items) {
      List list = this.accessList();
      list.addAll(Arrays.asList(items));
      this.fireTableDataChanged();
      this.recognizeLastKnownFilter();
   }

   public boolean isCellEditable(int row, int col) {
      return false;
   }

   /**
    * Weighs only the rows the current filter shows.
    */
   public float calculateEncumbrance() {
      List filteredList = this.accessFilteredList();
      return ItemTemplate.calculateEncumbrance(filteredList);
   }

   /**
    * A blank or all-whitespace filter accepts every item. " sword " becomes "SWORD" and matches
    * "Long Sword", and a weight of 2.5 matches "2.5" through Float.toString.
    */
   protected boolean acceptsFilter(ItemTemplate item, String rawFilter) {
      String filter = rawFilter.trim();
      if (filter.isEmpty()) {
         return true;
      } else {
         filter = filter.toUpperCase();
         if (item.accessName().toUpperCase().contains(filter)) {
            return true;
         } else if (item.accessInfo().toUpperCase().contains(filter)) {
            return true;
         } else if (Float.toString(item.accessWeight()).contains(filter)) {
            return true;
         } else {
            return item.accessQuantity().contains(filter);
         }
      }
   }

   /**
    * These constants mirror the column indices used in resolveValue.
    */
   public static class Cols {
      public static final int IMAGE = 0;
      public static final int NAME = 1;
      public static final int INFO = 2;
      public static final int QUANTITY = 3;
      public static final int WEIGHT = 4;
   }
}
