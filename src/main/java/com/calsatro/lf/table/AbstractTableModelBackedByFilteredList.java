package com.calsatro.lf.table;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.lf.SwingSafe;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public abstract class AbstractTableModelBackedByFilteredList<T> extends AbstractTableModelBackedByList<T>
		implements TableModelBackedByFilteredList<T> {
	private final ArrayList<T> filteredList;
	
	private String lastKnownFilter;
	
	public AbstractTableModelBackedByFilteredList(){
		this(new ArrayList<T>(0));
	}
	
	public AbstractTableModelBackedByFilteredList(ArrayList<T> originalList){
		// Only the filtered copy is filled here. The base list stays unset until assignList runs.
		filteredList = new ArrayList<T>(originalList.size());
		filteredList.addAll(originalList);
		
		lastKnownFilter = null;
	}
	
	public void assignLastKnownFilter(String p){
		lastKnownFilter = p;
	}
	
	@Override
	protected List<T> resolveWorkingList(){
		//Returns the list of FILTERED results.
		return accessFilteredList();
	}
	
	@Override
	public void assignList(final List<T> list){
		SwingSafe.runWait(new SafeRunnable("AbstractTableModelBackedByFilteredList.assignList()") {
			@Override
			protected void safeRun() {
				//Reapply the last known filter to the freshly assigned data.
				AbstractTableModelBackedByFilteredList.super.assignList(list);
				recognizeFilter(lastKnownFilter);
			}
		});
	}
	
	@Override
	protected void assignListCompleted(){
		//Nothing to do here; recognizeFilter() fires the table change.
	}
	
	public final List<T> accessFilteredList(){
		if(filteredList == null)
			return super.accessList();
		return filteredList;
	}
	
	@Override
	public abstract String[] declareColumns();
	
	@Override
	public abstract Object resolveValue(T node, int index);
	
	protected abstract boolean acceptsFilter(T node, String filter);
	
	public void recognizeLastKnownFilter(){
		recognizeFilter(lastKnownFilter);
	}
	
	public final boolean recognizeFilter(String filter){
		List<T> originalList = accessList();
		filteredList.clear();
		
		// A null or empty filter shows every row.
		if(filter != null && filter.length() != 0){
			for(T node: originalList)
				if(acceptsFilter(node, filter))
					filteredList.add(node);
		} else {
			filteredList.ensureCapacity(originalList.size());
			filteredList.addAll(originalList);
		}
		
		// Releases spare capacity left over after a narrow filter.
		filteredList.trimToSize();
		fireTableDataChanged();
		
		// Stored after firing, so assignList can reapply it to new data.
		assignLastKnownFilter(filter);
		return true;
	}
	
	public final void recognizeFilterIdle(){
		//Clear the filter if the filter has a last known string.
		if(lastKnownFilter != null)
			recognizeFilter(null);
	}
	
	/**
	 * Returns the ORIGINAL list of nodes, even if there is a filter applied.
	 */
	@Override
	public List<T> accessList(){
		return super.accessList();
	}
}
