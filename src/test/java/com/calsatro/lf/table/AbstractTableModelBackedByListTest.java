/*
 * Checks the list-backed table model through two small subclasses. Names shows a name and its
 * length; FilteredNames shows one column and keeps the rows whose name contains the filter text.
 * The tests cover the rows and columns shown and the change event a new list raises, how a new
 * list keeps the order of rows already shown, and how a filter is applied again to a new list.
 */
package com.calsatro.lf.table;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

class AbstractTableModelBackedByListTest {

	private static class Names extends AbstractTableModelBackedByList<String> {
		@Override
		public String[] declareColumns() {
			return new String[] { "Name", "Length" };
		}

		@Override
		public Object resolveValue(String node, int column) {
			// Column 0 shows the string itself; any other column shows its length, boxed as an
			// Integer.
			return column == 0 ? node : node.length();
		}
	}

	private static class FilteredNames extends AbstractTableModelBackedByFilteredList<String> {
		@Override
		public String[] declareColumns() {
			return new String[] { "Name" };
		}

		@Override
		public Object resolveValue(String node, int column) {
			return node;
		}

		@Override
		protected boolean acceptsFilter(String node, String filter) {
			// String.contains("") is true, so an empty filter passed here keeps every node.
			return node.contains(filter);
		}
	}

	private static List<String> list(String... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	@Test
	void theRowsShowTheListAndANewListIsAnnounced() {
		Names model = new Names();
		assertEquals(0, model.getRowCount());
		List<TableModelEvent> events = new ArrayList<>();
		// Records each change event the model raises.
		model.addTableModelListener(events::add);

		model.assignList(list("ab", "c"));
		// Assigning a whole list raises a single event.
		assertEquals(1, events.size());
		assertEquals(2, model.getRowCount());
		assertEquals("Length", model.getColumnName(1));
		assertEquals("c", model.getValueAt(1, 0));
		assertEquals(2, model.getValueAt(0, 1));
		// accessRow gives a node's row index, or -1 when the node is not in the list.
		assertEquals(1, model.accessRow("c"));
		assertEquals(-1, model.accessRow("z"));
	}

	@Test
	void aNewListKeepsTheOrderOfTheRowsAlreadyShown() {
		Names model = new Names();
		model.assignList(list("b", "a"));
		// On a fresh model, assignList puts "b","a" in sorted order.
		assertEquals(Arrays.asList("a", "b"), model.accessList());

		model.overrideList(list("b", "a"));
		// After overrideList fixes the order as "b","a", a new list containing both keeps "b"
		// ahead of "a"; where "c" lands is not checked.
		model.assignList(list("a", "c", "b"));
		List<String> rows = model.accessList();
		assertEquals(3, rows.size());
		assertTrue(rows.indexOf("b") < rows.indexOf("a"));
	}

	@Test
	void aFilteredModelShowsTheMatchingRowsAndReappliesTheFilterToANewList() {
		FilteredNames model = new FilteredNames();
		model.assignList(list("apple", "pear", "plum"));
		assertEquals(3, model.getRowCount());

		model.recognizeFilter("ea");
		// Only "pear" contains "ea"; the unfiltered list still holds all three.
		assertEquals(1, model.getRowCount());
		assertEquals("pear", model.getValueAt(0, 0));
		assertEquals(3, model.accessList().size());

		model.assignList(list("peach", "fig", "bean"));
		// The filter is applied again to the new list: "peach" and "bean" match, and they come
		// back sorted.
		assertEquals(Arrays.asList("bean", "peach"), model.accessFilteredList());

		model.recognizeFilter("");
		assertEquals(3, model.getRowCount());
	}
}
