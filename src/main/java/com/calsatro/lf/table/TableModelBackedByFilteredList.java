package com.calsatro.lf.table;

/**
 * A table model backed by a list that shows only the elements passing its filter; accessList
 * still returns the whole list.
 */
public interface TableModelBackedByFilteredList<T> extends TableModelBackedByList<T> {
}
