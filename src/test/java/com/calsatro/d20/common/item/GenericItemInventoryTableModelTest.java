/*
 * Checks that newItem, on a model built with no library, adds a row the sorted JTable sees at
 * once, and that this row maps back to the same item.
 */
package com.calsatro.d20.common.item;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class GenericItemInventoryTableModelTest {

	@Test
	void theFirstItemOfAnEmptyLibraryShowsInASortableTable() {
		GenericItemInventoryTableModel model = new GenericItemInventoryTableModel(null);
		JTable table = new JTable(model);
		// The row sorter has to learn of the insert, or the table's row count would stay at 0.
		table.setAutoCreateRowSorter(true);
		ItemTemplate rope = new ItemTemplate();
		rope.assignName("Rope");

		model.newItem(rope);
		assertEquals(1, table.getRowCount());
		assertSame(rope, model.accessItem(table.convertRowIndexToModel(0)));
	}
}
