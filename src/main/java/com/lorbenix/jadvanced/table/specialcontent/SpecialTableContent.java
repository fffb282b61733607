package com.lorbenix.jadvanced.table.specialcontent;

import javax.swing.JTable;

/**
 * A table value that tells itself how to be described, for example in the cell's tooltip.
 */
public interface SpecialTableContent {
	String asString(JTable table, int row, int column);
}
