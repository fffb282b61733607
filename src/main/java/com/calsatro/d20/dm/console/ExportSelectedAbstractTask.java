/*
 * A BlockingTask shown with the message "Exporting..." that stores the selected row indexes and
 * starts its thread from the constructor.
 */
package com.calsatro.d20.dm.console;

import com.lorbenix.jadvanced.blockable.BlockablePanel;
import com.lorbenix.jadvanced.blockable.BlockingTask;

public class ExportSelectedAbstractTask extends BlockingTask{
	private final int[] selectedRows;
	
	public ExportSelectedAbstractTask(int[] selectedRows, BlockablePanel bp) {
		super("ExportSelectedAbstractTask", "Exporting...",bp,false);
		this.selectedRows = selectedRows;
		startThread();
	}
	
	@Override
	protected void work() {
		
	}
}
