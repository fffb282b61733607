package com.calsatro.lf.table;

import java.util.List;

/**
 * A table model whose rows are the elements of a list, one row each, in list order.
 */
public interface TableModelBackedByList<T> {
	List<T> accessList();

	/**
	 * Shows the given list in place of the current one.
	 */
	void assignList(List<T> list);

	/**
	 * The row showing the element, or -1.
	 */
	int accessRow(T node);

	String[] declareColumns();

	/**
	 * The value the element shows in the given column.
	 */
	Object resolveValue(T node, int column);
}
