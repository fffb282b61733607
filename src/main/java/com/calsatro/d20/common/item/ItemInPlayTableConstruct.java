/*
 * Wraps a single-selection table of items in play, showing a 32-pixel icon and the item's name.
 * The table is built in buildContent_Initial. Double-clicks are passed to the registered action
 * listeners as an ActionEvent, and accessSelectedItems maps the selected model rows back to items.
 * Icons come from the app's image provider, looked up by each item's image ID.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.lf.ScaledIconCellRenderer;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

public class ItemInPlayTableConstruct extends D20AbstractMVC {
   private static final Dimension ICON_SIZE = new Dimension(32, 32);
   private final AbstractApp app;
   /**
    * This list is handed to the table model directly as its row list.
    */
   private final List items;
   private MultiSortTable table;
   private static final String[] COLUMNS = new String[]{"", "Name"};

   public ItemInPlayTableConstruct(AbstractApp app, List items) {
      this.app = app;
      this.items = items;
   }

   /**
    * Reads the table built in buildContent_Initial, so it only works after that; with no selection
    * it returns an empty array.
    */
   public PublicItemInPlay[] accessSelectedItems() {
      ItemInPlayTableConstruct.ItemInPlayTableModel tableModel = (ItemInPlayTableConstruct.ItemInPlayTableModel)this.table.getModel();
      int[] indices = this.table.getSelectedModelRows();
      PublicItemInPlay[] chosen = new PublicItemInPlay[indices.length];

      for(int i = 0; i < chosen.length; ++i) {
         chosen[i] = (PublicItemInPlay)tableModel.accessRow(indices[i]);
      }

      return chosen;
   }

   protected JComponent buildContent_Initial() {
      ItemInPlayTableConstruct.ItemInPlayTableModel itemTableModel = new ItemInPlayTableConstruct.ItemInPlayTableModel();
      itemTableModel.assignList(this.items);
      this.table = D20LF.Tbl.common();
      this.table.setModel(itemTableModel);
      // Row height equals the icon height, so each scaled icon fills exactly one row.
      this.table.setRowHeight((int)ICON_SIZE.getHeight());
      // Single selection, so at most one item comes back.
      this.table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.table.addMouseListener(new ItemInPlayTableConstruct.Clicker());
      TableColumn col_Icon = this.table.getColumnModel().getColumn(0);
      // Caps the icon column at 32 pixels and renders icons scaled to ICON_SIZE.
      col_Icon.setMaxWidth((int)ICON_SIZE.getWidth());
      col_Icon.setCellRenderer(new ScaledIconCellRenderer(ICON_SIZE));
      JScrollPane scroller = D20LF.Spcl.sPane(this.table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scroller.setPreferredSize(new Dimension(240, 150));
      JComponent content = PanelFactory.newClearPanel();
      content.add(scroller, "Center");
      return content;
   }

   private class Clicker extends MouseAdapter {
      private Clicker() {
      }

      /**
       * Fires on the press of the second click, with the command "double-click".
       */
      public void mousePressed(MouseEvent e) {
         if (e.getClickCount() == 2) {
            ItemInPlayTableConstruct.this.notifyActionListeners(new ActionEvent(ItemInPlayTableConstruct.this, 0, "double-click"));
         }

      }
   }

   private class ItemInPlayTableModel extends AbstractTableModelBackedByList {
      private ItemInPlayTableModel() {
      }

      public String[] declareColumns() {
         return ItemInPlayTableConstruct.COLUMNS;
      }

      public Object resolveValue(Object object, int colIndex) {
         PublicItemInPlay item = (PublicItemInPlay)object;
         // Column 0 gets the item's image, and every other index gets its name.
         return colIndex == 0 ? this.imageFor(item) : item.accessItem().accessName();
      }

      private Image imageFor(PublicItemInPlay item) {
         return ItemInPlayTableConstruct.this.app.accessImageProvider().getItemImage(item.accessItem().accessImageID());
      }
   }

   private static class Col {
      private static final int IMAGE = 0;
      private static final int NAME = 1;
   }
}
