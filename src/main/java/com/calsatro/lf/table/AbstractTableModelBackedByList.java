/*
 * Table model with one row per element of a List, columns from declareColumns and cell values from
 * resolveValue. Every row read goes through resolveWorkingList, which subclasses can point at
 * another list. assignList swaps the list inside SwingSafe.runWait; by default it first sorts the
 * new data with a comparator built from the previous list, then fires a data-changed event.
 */
package com.calsatro.lf.table;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.lf.SwingSafe;
import com.calsatro.util.RetainListOrderComparator;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public abstract class AbstractTableModelBackedByList<T> extends AbstractTableModel implements TableModelBackedByList<T> {
	private List<T> list;
	
	@Override
	public List<T> accessList(){
		return list;
	}
	
	/**
	 * Replaces the list with no sorting and no event, so table listeners are not told.
	 */
	public final void overrideList(List<T> p){
		list = p;
	}
	
	protected List<T> resolveWorkingList(){
		return accessList();
	}
	
	@Override
	public void assignList(final List<T> data){
		SwingSafe.runWait(new SafeRunnable("AbstractTableModelBackedByList.assignList()") {
			@Override
			protected void safeRun() {
				// Sorts the caller's list in place, so it must support set; Collections.sort
				// throws UnsupportedOperationException otherwise.
				if(retainPreviouslySortedOrder())
					Collections.sort(data, new RetainListOrderComparator<T>(AbstractTableModelBackedByList.this.list));
				AbstractTableModelBackedByList.this.list = data;
				assignListCompleted();
			}
		});
	}
	
	protected boolean retainPreviouslySortedOrder(){
		return true;
	}
	
	protected void assignListCompleted(){
		fireTableDataChanged();
	}
	
	@Override
	public int accessRow(T node){
		// Uses indexOf on the working list, so it relies on equals and returns -1 when the node is
		// absent.
		return resolveWorkingList().indexOf(node);
	}
	
	public T accessRow(int ordinal){
		return resolveWorkingList().get(ordinal);
	}
	
	@Override
	public abstract String[] declareColumns();

	@Override
	public int getRowCount() {
		List<T> workingList = resolveWorkingList();
		// A null list gives zero rows, so the model can be shown before any list is assigned.
		if(workingList == null)
			return 0;
		return workingList.size();
	}
	
	@Override
	public int getColumnCount() {
		return declareColumns().length;
	}
	
	@Override
	public String getColumnName(int col){
		// col must be within declareColumns, or the array access throws.
		return declareColumns()[col];
	}

	@Override
	public Object getValueAt(int row, int col) {
		return resolveValue(
				resolveWorkingList().get(row)
				, col);
	}
}
