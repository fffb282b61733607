/*
 * Table model that blocks in-cell editing of badge column 0 and writes edits on columns 0 to 4
 * into the row's ItemTemplate, logging any failure instead of throwing it.
 */
package com.calsatro.d20.dm.item;

import com.calsatro.d20.common.item.GenericItemInventoryTableModel;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.logging.LoggingManager;

public class ItemInventoryTableModel extends GenericItemInventoryTableModel {
	
	public ItemInventoryTableModel( ImageProvider imageProvider) {
		super(imageProvider);
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int colIndex) {
		return !(colIndex==0); //cannot edit the badge
	}

	@Override
	public final void setValueAt(Object aValue, int row, int col) {
		try {
			ItemTemplate item = accessItem(row);
			
			// Columns map as 0 image ID (Short), 1 name, 2 info, 3 quantity, 4 weight; weight
			// parses toString, so "2.5" gives 2.5f, and quantity is rebuilt as text, so "007" is
			// stored as "7".
			if(col==0)
					item.assignImageID((Short) aValue);
			else if(col==1)
				item.assignName((String)aValue);
			else if(col==2) 
				item.assignInfo((String)aValue);
			else if(col==4) 
				item.assignWeight(Float.parseFloat(aValue.toString()));
			else if(col==3) 
				item.assignQuantity(Integer.toString(toInt(aValue)));
			
			// Only reached when the assignment succeeded; an exception skips the update event and
			// leaves the item as it was.
			fireTableCellUpdated(row, col);
		} catch (Exception e) {
			LoggingManager.warn(ItemInventoryTableModel.class, "Failed to setValue()", e);
		}
	}
	
	/**
	 * Accepts only Integer or String; any other type, or text such as " 7", throws, and setValueAt
	 * catches and logs it.
	 */
	private static int toInt(Object i){
		if(i instanceof Integer)
			return ((Integer)i).intValue();
		if(i instanceof String)
			return Integer.parseInt((String)i);
		throw new NumberFormatException("Not an int: " + i);
	}
}
