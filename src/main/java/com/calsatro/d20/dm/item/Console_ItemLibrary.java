/*
 * Shows the DM's item catalog as a fixed-width, filterable table over a row of Create, image tools
 * and Delete buttons, all wrapped in a blocker view that can cover the panel while work runs. The
 * table is filled from the DM's item catalog by a background task that is started when the content
 * is built and again on every refresh or activation. Create and Delete change both the catalog and
 * the table model, so the two stay in step without a reload. Activation assigns this console's map
 * instrument to the map console view, and deactivation dismisses it.
 */
package com.calsatro.d20.dm.item;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.item.ItemTableWithFilterArea;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.ImageToolsAction;
import com.calsatro.d20.dm.map.instrument.MapInstrument_Items;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

public class Console_ItemLibrary extends Console_Abstract {
	
	private final DM dm;
	
	private BlockerView blockerView;
	private JButton deleteButton;
	
	private ItemInventoryTable inventoryTable;
	private ItemTableWithFilterArea tableWithFilter;
	
	/**
	 * Built once in the constructor with this console, so activate and deactivate always assign
	 * and dismiss the same instance.
	 */
	private final MapInstrument_Items itemsInstrument;
	
	public Console_ItemLibrary(DM dm) {
		this.dm = dm;
		this.itemsInstrument = new MapInstrument_Items(dm, this);
	}
	
	public String getName() {
		return "Item Library";
	}
	
	@Override
	protected JComponent buildContent_Initial() {		
		JPanel pnl = PanelFactory.newClearPanel( new BorderLayout());
		pnl.add(buildContent_Table(), BorderLayout.CENTER);
		pnl.add(buildContent_Console(), BorderLayout.SOUTH);
		PanelFactory.fixWidth(pnl, 350);
		// The blocker must exist before the update task below is created, because that task's
		// constructor hands blockerView to its superclass.
		this.blockerView = D20LF.Spcl.blocker(pnl);
		
		// The table fills in the background; the caller receives the blocker view, not the bare
		// panel, so the wrapper is what gets shown.
		new UpdateTableTask();	
		return this.blockerView;
	}
	
	protected JComponent buildContent_Console() {
		JPanel pnl = PanelFactory.newClearPanel( new FlowLayout(FlowLayout.CENTER, 2, 2));
		pnl.add(LAF.Button.common(new NewItemAction()));
		pnl.add(Box.createHorizontalStrut(2));
		pnl.add(LAF.Button.common(new ImageToolsAction(this.dm, "ITEM")));
		pnl.add(Box.createHorizontalStrut(8));
		// Kept in a field so the Delete key handler can run the same action, with its checks,
		// through doClick.
		pnl.add(this.deleteButton = LAF.Button.common(new DeleteItemAction()));
		return D20LF.Pnl.adjustable(pnl);
	}
	
	protected JComponent buildContent_Table() {
		this.inventoryTable = new ItemInventoryTable(this.dm);
		this.inventoryTable.addKeyListener( new Typer());
		
		this.tableWithFilter = new ItemTableWithFilterArea(this.inventoryTable);
		
		this.tableWithFilter.setTransferHandler( new TransferHandler() {
			//leave out default actions
		});
		return this.tableWithFilter;
	}
	
	public ItemTemplate[] asArray(){
		return this.dm.accessItems().asArray();
	}
	
	public void activate(){
		this.dm.accessMapConsoleView().assignInstrument(this.itemsInstrument);
		// The table is reloaded on every activation, so catalog changes made while the console was
		// inactive show up.
		refresh();
	}
	
	public void deactivate(){
		this.dm.accessMapConsoleView().dismissCurrentInstrument(this.itemsInstrument);
	}
	
	public void refresh(){
		new UpdateTableTask();
	}

	private class NewItemAction extends AbstractAction {
		
		private NewItemAction() {
			super("Create");
		}
	
		@Override
		public void actionPerformed(ActionEvent ae) {
			ItemTemplate item = new ItemTemplate();
			
			// The same template instance goes to the catalog and then to the table model, so edits
			// made in the table change the object the catalog holds.
			Console_ItemLibrary.this.dm.accessItems().addItem(item);
			
			// The filter is cleared first so that the new blank item is not filtered out of view
			// before it is selected.
			Console_ItemLibrary.this.tableWithFilter.getFilter().clearFilter();
			Console_ItemLibrary.this.inventoryTable.newItem(item);
		}
	}

	private class DeleteItemAction extends AbstractAction {
		
		private DeleteItemAction() {
			super("Delete");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Model rows rather than view rows are used, so the result does not depend on how the
			// view is sorted or filtered.
			int[] modelRows = Console_ItemLibrary.this.inventoryTable.getSelectedModelRows();
			if(modelRows.length < 1){
				D20LF.Dlg.showError(Console_ItemLibrary.this.blockerView, "Select one or more Items first.");
				return;
			}
			
			if(D20LF.Dlg.showConfirmation(Console_ItemLibrary.this.blockerView, "Delete selected Item(s)?")){
				// removeItems returns the templates it took out of the table, and each one is then
				// removed from the catalog; one the catalog lacks is only logged.
				ArrayList<ItemTemplate> removedData = Console_ItemLibrary.this.inventoryTable.accessModel().removeItems(modelRows);
				ItemCatalogModel loadedModel = Console_ItemLibrary.this.dm.accessItems();
				for(ItemTemplate removed:removedData)
					loadedModel.removeItem(removed);
			}
		}
	}
	
	private class Typer extends KeyPressedAdapter {

		@Override
		public void pressedDelete() {
			// Goes through the button, so an empty selection still gets the error dialog and a
			// real delete still asks for confirmation.
			Console_ItemLibrary.this.deleteButton.doClick();
		}
	}

	private class UpdateTableTask extends BlockerControl {
		
		private UpdateTableTask() {
			super("UpdateTableTask", "Please wait...", Console_ItemLibrary.this.blockerView, false);
			// The thread starts inside the constructor, which is why callers just write new
			// UpdateTableTask() and drop the reference.
			startThread();
		}
	
		@Override
		protected void work() {
			// The catalog hands out an unmodifiable view, and refreshItems sorts its argument in
			// place, so a fresh copy is passed.
			ArrayList<ItemTemplate> refreshedData = new ArrayList<ItemTemplate>(Console_ItemLibrary.this.dm.accessItems().accessItems());
			Console_ItemLibrary.this.inventoryTable.refreshItems(refreshedData);
		}
	}

	@Override
	public Icon defineStartMenuIcon(){
		return LAF.StartMenu.LIBRARY_ICON;
	}

	public void reap() {
	}
}
