/*
 * Both constructor forms pass straight to FilteredTableWrap, and the class adds no behavior of its
 * own.
 */
package com.ralvavia.jfx.node.table;

import com.evrenix.jfx.node.table.FilteredTableWrap;

import javafx.collections.ObservableList;

/**
 * A FilteredTableWrap for the tabletop's tables.
 */
public abstract class D20FilteredTableWrap<S> extends FilteredTableWrap<S>
{
	public D20FilteredTableWrap()
	{
		super();
	}

	public D20FilteredTableWrap(final ObservableList<S> items)
	{
		super(items);
	}
}
