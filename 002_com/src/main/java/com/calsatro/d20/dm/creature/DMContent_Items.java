/*
 * Shows and edits a creature's item inventory for the game master, with a footer of Add, Drop and
 * Destroy buttons under the inventory table. The constructor builds the content, computes
 * encumbrance, then hooks an updater to the text fields so later edits commit back to the creature
 * and recompute encumbrance. Add deep-copies items chosen from the item library into the table.
 * Drop removes the selected rows and, unless the creature is in limbo, logs each item and places
 * it on the map at the creature's location. Destroy only removes rows.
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
import com.lorbenix.common.ObjectLibrary;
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

	/**
	 * DM session that supplies the item library, maps, game log and broadcasts.
	 */
	private final DM dm;

	/**
	 * In-game state of the creature, read for its limbo status and its map location when items are
	 * dropped.
	 */
	private final CreatureInPlay creaturePlay;
	
	/**
	 * Both fields are assigned before buildContent runs, and buildTable below reads this.dm.
	 */
	public DMContent_Items(DM dm, CreatureTemplate creature, CreatureInPlay creaturePlay) {
		super(dm.accessImageProvider(), creature, true);
		this.dm = dm;
		
		this.creaturePlay= creaturePlay;
		
		buildContent(true);
		refreshEncumbrance();
		
		// From here on, any text-field change commits the panel's values to the creature and
		// refreshes encumbrance through EncumbranceUpdater.
		applyListenerToTextFields(new EncumbranceUpdater());
	}

	protected void init(){}

	/**
	 * Builds a left-aligned row of buttons in the order Add, Drop, Destroy, each shrunk by
	 * reduceButton, with 2 px horizontal and 0 px vertical gaps.
	 */
	protected JComponent buildContent_Footer_Console(){
		Action[] actions = new Action[]{
				new NewItemAction(),
				new DropItemAction(),
				new DestroySelectedItemsAction()
		};
		
		JPanel panel = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT,2,0));
		for(int i=0; i<actions.length; i++)
			panel.add(reduceButton(LAF.Button.common(actions[i])));
		
		return panel;
	}
	
	/**
	 * Removes the selected rows from the table model only; nothing is placed on the map or written
	 * to the game log.
	 */
	private class DestroySelectedItemsAction extends AbstractAction{
		private DestroySelectedItemsAction() {
			super("Destroy");
			putValue(SHORT_DESCRIPTION, "Destroy the selected item(s).");
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			int[] rows = _table.getSelectedModelRows();
			// Rows are sorted ascending before removal; with an empty selection the info dialog
			// shows and nothing is removed.
			Arrays.sort(rows);
			if(rows.length==0)
				D20LF.Dlg.showInfo(DMContent_Items.this, "Select at least 1 Item first");
			else{
				_table.accessModel().removeItems(rows);
			}
		}
	}
	
	private class DropItemAction extends AbstractAction{
		private DropItemAction() {
			super("Drop");
			putValue(SHORT_DESCRIPTION, "Drop the selected item(s) to this creature's location on the map.  Items dropped in Limbo will be lost.");
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			int[] rows = _table.getSelectedModelRows();
			if(rows.length==0)
				D20LF.Dlg.showInfo(DMContent_Items.this, "Select at least 1 Item first");
			else{
				// Indices go to removeItems in ascending order, e.g. a selection of {5,2} becomes
				// {2,5}.
				Arrays.sort(rows);
				
				boolean inLimbo = creaturePlay.inLimbo();
				// In limbo the user must confirm, and declining returns before any row is removed.
				if(inLimbo && ! D20LF.Dlg.showConfirmation(DMContent_Items.this, "Items dropped in Limbo will be lost.  Drop anyway?"))
					return;
				
				DMMapConsoleView console = dm.accessMaps().accessConsoleView();
				DMMapModel map = (DMMapModel) console.accessGenericMapModel();
				// Rows leave the inventory in both cases; the returned templates are placed on the
				// map only when not in limbo, so limbo drops are lost.
				ArrayList<ItemTemplate> templateList = _table.accessModel().removeItems(rows);
				
				if(!inLimbo){
					for(ItemTemplate template:templateList){
						// Each removed template becomes a new ItemInPlay, which is logged as
						// dropped by this creature and then added at the creature's current
						// location.
						ItemInPlay itemPlay = new ItemInPlay(template);
						dm.addToGameLog(GameLogTokenFactory.Item.buildDropItem(creaturePlay, itemPlay));
						
						map.addItem(itemPlay, creaturePlay.getLocation());
					}
				}
				
				
				// Repaint and broadcast run even in limbo, since the inventory changed either way.
				console.accessGenericMapView().repaint();
				dm.broadcastGameAndMap();
			}
		}
	}
	
	private class NewItemAction extends AbstractAction{

		private NewItemAction() {
			super("Add");
			putValue(SHORT_DESCRIPTION, "Add from the ItemLibrary to this creature's inventory.");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The chooser is offered every item in the DM's item library.
			ItemTemplate[] allItems = dm.accessItems().asArray();
			GenericItemChooser chooser = new GenericItemChooser(true, dm, allItems);
			
			chooser.showDialog(DMContent_Items.this);
			
			if(!chooser.isCancelled()){
				ItemTemplate[] templates = chooser.getChosenItems();
			
				try{
					// Chosen templates are deep-copied by serialization so the inventory holds its
					// own instances; if cloning throws, the failure is logged and nothing is
					// added.
					ItemTemplate[] temp = (ItemTemplate[]) ObjectLibrary.deepCloneUsingSerialization(templates);
					
					_table.addItems(temp);
					
					// An active filter may hide the new rows, so the user is told to clear it.
					if(_tableWithFilter.isFilterActive()){
						D20LF.Dlg.showInfo(DMContent_Items.this, "Clear your filter if the newly added Item(s) are not visible");
					}
					
				}catch(Exception fe){
					LoggingManager.severe(NewItemAction.class, "Failed to clone items");
				}
				
				
			}
			
		}
		
	}
	
	/**
	 * Uses the DM's inventory table type, filled from the creature's current items.
	 */
	protected GenericItemInventoryTable buildTable() {
		ItemInventoryTable table = new ItemInventoryTable(this.dm);
		updateTable(table);
		return table;
	}

	protected void updateTable(GenericItemInventoryTable table) {
		// The table receives a new ArrayList copy, so the table's list is separate from the
		// creature's item list.
		table.refreshItems(new ArrayList<>(accessCreature().getItems().accessItems()));
	}
	
	private class EncumbranceUpdater extends ContentChangedAdapter{
		/**
		 * Commits the panel's values into the creature, then recomputes encumbrance, on each
		 * change reported by the text fields.
		 */
		protected void recognizeChange() {
			DMContent_Items.this.commit(DMContent_Items.this.accessCreature());
			DMContent_Items.this.refreshEncumbrance();
		}
	}
}
