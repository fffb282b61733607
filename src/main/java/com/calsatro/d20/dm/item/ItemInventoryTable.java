/*
 * A table of the DM's item templates, backed by ItemInventoryTableModel, that sorts incoming data
 * before handing it to the model. It puts newly created items at the top and lets the selected row
 * be dragged out as a copy. A single left click in column 0 opens a chooser over the "ITEM"
 * resource listing. The chosen image ID is then written back through the model's setValueAt.
 */
package com.calsatro.d20.dm.item;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.item.GenericItemInventoryTable;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.item.ItemTemplateTransferable;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.dnd.DnDDragAdapter;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ItemInventoryTable extends GenericItemInventoryTable {
	
	private final DM dm;

	public ItemInventoryTable(DM dm){
		super( new ItemInventoryTableModel( dm.accessImageProvider()));
		this.dm = dm;
		
		this.addMouseListener( new Clicker());
		
		// Registers a drag gesture on the whole table that allows only the copy action and uses
		// the adapter below.
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY, buildDnDDragAdapter());
	}
	
	protected DnDDragAdapter buildDnDDragAdapter(){
		return new DnDDragAdapter() {
			@Override
			protected Transferable getTransferable() {
				// Drags carry only the single selected model row, whichever row the drag started
				// on.
				int selectedModelRow = ItemInventoryTable.this.getSelectedModelRow();
				ItemTemplate item = ItemInventoryTable.this.inventoryModel().accessItem(selectedModelRow);
				return new ItemTemplateTransferable( item);
			}
		};
	}

	private ItemInventoryTableModel inventoryModel(){
		return(ItemInventoryTableModel)this.getModel();
	}

	@Override
	public void refreshItems( List<ItemTemplate> refreshedData) {
		// Sorts the caller's list in place before the model takes it, so callers pass a list they
		// own.
		Collections.sort(refreshedData);
		inventoryModel().assignList(refreshedData);
	}
	
	public void newItem( ItemTemplate item) {
		// Sorting is cancelled first so view order follows model order; selecting model row 0
		// afterwards relies on the model putting the new item there.
		cancelSorting();
		inventoryModel().newItem(item);
		
		setSelectedModelRow( 0);
		scrollSelectionToVisible();
	}

	private class Clicker extends EliteMouseAdapter {

		@Override
		protected void leftReleased(MouseEvent me) {
			Point p = me.getPoint();
			int viewColumn = ItemInventoryTable.this.columnAtPoint(p);
			// Only a single left-button release over the badge column opens the chooser; other
			// columns keep normal table editing.
			if(viewColumn==0){
				if(me.getClickCount()==1){
					int modelRow = ItemInventoryTable.this.modelRowAtPoint(p);
					actionPerformed(modelRow);
				}
			}
		}

		public void actionPerformed(int modelRow) {
		
			Collection models = null;
			try {
				// The listing is fetched on every click; an IO failure shows an error and leaves
				// the icon unchanged.
				models = ItemInventoryTable.this.dm.accessRES().getListing("ITEM");
			} catch (IOException e) {
				String message = "Failed to get entity listing";
				LoggingManager.warn(Clicker.class, message, e);
				D20LF.Dlg.showError( ItemInventoryTable.this, message + " - see log");
				return;
			}

			CategoryEntityChooserView selector = new CategoryEntityChooserView(ItemInventoryTable.this.dm, "ITEM", models);
			
			// The dialog is placed on the table's grandparent, falling back to the table itself
			// when that is null.
			Container parent = ItemInventoryTable.this.getParent().getParent();
			if( null == parent ) parent = ItemInventoryTable.this;
			selector.showDialog(parent);
			
			if(!selector.isCancelled()) {
				short iconID = selector.getSelectedID();
				// Calling setValueAt directly gets around isCellEditable, which blocks in-cell
				// editing of column 0, so the chooser is the only way to change the badge.
				ItemInventoryTable.this.getModel().setValueAt( new Short(iconID), modelRow, 0);
			}
		}
	}
}
