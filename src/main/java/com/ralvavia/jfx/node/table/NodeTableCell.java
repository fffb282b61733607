package com.ralvavia.jfx.node.table;

import javafx.scene.Node;
import javafx.scene.control.TableCell;

/**
 * A table cell that shows a node built from its item, and nothing while empty.
 */
public abstract class NodeTableCell<S, T> extends TableCell<S, T>
{
	/**
	 * The node that shows the item.
	 */
	protected abstract Node prepGraphic(T item);

	/**
	 * Called when the cell stops showing an item, to let go of what prepGraphic held.
	 */
	protected void releaseGraphic()
	{
	}

	@Override
	protected void updateItem(final T item, final boolean empty)
	{
		super.updateItem(item, empty);
		setText(null);
		if (empty || null == item) {
			releaseGraphic();
			setGraphic(null);
		} else {
			setGraphic(prepGraphic(item));
		}
	}
}
