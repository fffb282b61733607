package com.calsatro.lf.table;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MultiSortTableTest {

	private static int[] viewToModel(MultiSortTable table) {
		return table.convertRowsIndexToModel(new int[] { 0, 1, 2 });
	}

	@Test
	void sortingWorksOnMixedValuesAndOnARangeTooShortToSort() {
		// An Object column holding Integers and a Long sorts as text.
		MultiSortTable mixed = new MultiSortTable(new Object[][] { { 3 }, { 1L }, { 2 } }, new Object[] { "Value" });
		mixed.setSortingStatus(0, MultiSortTable.ASCENDING);
		assertArrayEquals(new int[] { 1, 2, 0 }, viewToModel(mixed));

		// Start 2 and ignore 2 of three rows leave nothing to sort; the rows keep model order.
		MultiSortTable shortRange = new MultiSortTable(new Object[][] { { "c" }, { "b" }, { "a" } }, new Object[] { "Name" });
		shortRange.setDynamicSortingRowStart(2);
		shortRange.setDynamicSortingRowIgnoreLastCount(2);
		shortRange.setSortingStatus(0, MultiSortTable.ASCENDING);
		assertArrayEquals(new int[] { 0, 1, 2 }, viewToModel(shortRange));
	}
}
