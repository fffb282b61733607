/*
 * DM-side items tab of a creature editor: it shows the template's inventory in a table and offers
 * Add, Drop and Destroy buttons under it. Add copies chosen entries from the DM's item library
 * into the table. Drop removes the selected rows and, unless the creature is in Limbo, places each
 * one on the map at the creature's location, logs it and broadcasts. Destroy only removes rows.
 * Any text-field edit commits the tab into the creature and refreshes encumbrance.
 */
package com.calsatro.d20.dm.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.view.Content_Items;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.item.GenericItemChooser;
import com.calsatro.d20.common.item.GenericItemInventoryTable;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.item.ItemInventoryTable;
import com.calsatro.d20.dm.map.DMMapConsoleView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DMContent_Items extends Content_Items {
   private final DM dm;
   /**
    * The game creature behind this tab; Drop reads its Limbo state and map location from it and
    * names it in the game log.
    */
   private final CreatureInPlay play;

   public DMContent_Items(final DM dm, final CreatureTemplate template, final CreatureInPlay play) {
      super(dm.accessImageProvider(), template, true);
      this.dm = dm;
      this.play = play;
      // Content is built here, after dm and play are assigned, because buildTable and the footer
      // actions read dm.
      buildContent(true);
      refreshEncumbrance();
      applyListenerToTextFields(new EncumbranceUpdater());
   }

   /**
    * Left empty; building is done explicitly in the constructor instead.
    */
   @Override
   protected void init() {
   }

   @Override
   protected JComponent buildContent_Footer_Console() {
      final Action[] acts = new Action[]
                                       {
                                          new NewItemAction(),
                                          new DropItemAction(),
                                          new DestroySelectedItemsAction()
                                       };

      // Buttons are left-aligned with a 2-pixel horizontal gap and no vertical gap.
      JPanel console = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
      for (int i = 0; i < acts.length; i++)
         console.add(reduceButton(LAF.Button.common(acts[i])));

      return console;
   }

   @Override
   protected GenericItemInventoryTable buildTable() {
      GenericItemInventoryTable table = new ItemInventoryTable(this.dm);
      updateTable(table);
      return table;
   }

   @Override
   protected void updateTable(final GenericItemInventoryTable table) {
      // The creature's items are copied into a new list before the table refreshes from them.
      table.refreshItems(new ArrayList<ItemTemplate>(this.accessCreature().getItems().accessItems()));
   }

   private class NewItemAction extends AbstractAction {
      private NewItemAction() {
         super("Add");
         putValue("ShortDescription", "Add from the ItemLibrary to this creature's inventory.");
      }

      public void actionPerformed(final ActionEvent e) {
         // The chooser is offered every item in the DM's item library.
         final GenericItemChooser chooser = new GenericItemChooser(true, DMContent_Items.this.dm, DMContent_Items.this.dm.accessItems().asArray());
         chooser.showDialog(DMContent_Items.this);
         if (!chooser.isCancelled()) {
            final ItemTemplate[] items = chooser.getChosenItems();
            try {
               // Chosen items go through deepCloneUsingSerialization before reaching the table; if
               // that throws, nothing is added and only a log entry is written.
               final ItemTemplate[] clones = (ItemTemplate[]) ObjectLibrary.deepCloneUsingSerialization(items);
               DMContent_Items.this._table.addItems(clones);
               // A filtered table may hide the new rows, so the user is told to clear the filter.
               if (DMContent_Items.this._tableWithFilter.isFilterActive())
                  D20LF.Dlg.showInfo(DMContent_Items.this, "Clear your filter if the newly added Item(s) are not visible");
            } catch (final Exception ex) {
               LoggingManager.severe(DMContent_Items.NewItemAction.class, "Failed to clone items");
            }
         }
      }

   }

   private class DropItemAction extends AbstractAction {
      private DropItemAction() {
         super("Drop");
         putValue("ShortDescription", "Drop the selected item(s) to this creature's location on the map.  Items dropped in Limbo will be lost.");
      }

      public void actionPerformed(final ActionEvent e) {

         final int[] rows = DMContent_Items.this._table.getSelectedModelRows();

         if (rows.length == 0) {
            D20LF.Dlg.showInfo(DMContent_Items.this, "Select at least 1 Item first");
            return;
         }

         Arrays.sort(rows);

         // The Limbo check comes before any removal, so declining the confirmation leaves the
         // inventory untouched.
         final boolean inLimbo = DMContent_Items.this.play.inLimbo();
         if (inLimbo && !D20LF.Dlg.showConfirmation(DMContent_Items.this, "Items dropped in Limbo will be lost.  Drop anyway?"))
            return;

         final DMMapConsoleView view = DMContent_Items.this.dm.accessMaps().accessConsoleView();
         final DMMapModel model = (DMMapModel) view.accessGenericMapModel();

         // Rows are removed whether or not the creature is in Limbo; in Limbo the removed items
         // are simply discarded instead of being placed.
         final ArrayList<ItemTemplate> itemsRemoved = DMContent_Items.this._table.accessModel().removeItems(rows);

         if (!inLimbo)
            for (final ItemTemplate template : itemsRemoved) {
               // Each removed template gets a new ItemInPlay, which is logged as dropped by this
               // creature and then placed at the creature's current location.
               ItemInPlay item = new ItemInPlay(template);
               DMContent_Items.this.dm.addToGameLog(GameLogTokenFactory.Item.buildDropItem(DMContent_Items.this.play, item));
               model.addItem(item, DMContent_Items.this.play.getLocation());
            }

         // Repaint and broadcast run even for a Limbo drop, so other views see the shrunken
         // inventory.
         view.accessGenericMapView().repaint();

         DMContent_Items.this.dm.broadcastGameAndMap();


      }
   }

   private class DestroySelectedItemsAction extends AbstractAction {
      private DestroySelectedItemsAction() {
         super("Destroy");
         putValue("ShortDescription", "Destroy the selected item(s).");
      }

      /**
       * Unlike Drop, selected rows are removed with no confirmation, no map placement and no game
       * log entry.
       */
      public void actionPerformed(final ActionEvent e) {
         final int[] rows = DMContent_Items.this._table.getSelectedModelRows();
         Arrays.sort(rows);

         if (rows.length == 0) {
            D20LF.Dlg.showInfo(DMContent_Items.this, "Select at least 1 Item first");
            return;
         }

         DMContent_Items.this._table.accessModel().removeItems(rows);
      }
   }

   /**
    * Keeps the encumbrance display current while the user types.
    */
   private class EncumbranceUpdater extends ContentChangedAdapter {
      @Override
      protected void recognizeChange() {
         // The commit runs first so refreshEncumbrance works from the edited values rather than
         // the previous ones.
         DMContent_Items.this.commit(DMContent_Items.this.accessCreature());
         refreshEncumbrance();
      }
   }
}
