package com.calsatro.d20.dm.dlc;

import com.calsatro.lf.table.AbstractTableModelBackedByList;

/**
 * The entries of a downloaded package: whether each is imported, its type and its name.
 */
@SuppressWarnings("serial")
final class ImportContentTableModel extends AbstractTableModelBackedByList<ImportableContent> {
	private static final int COL_SELECTED = 0, COL_TYPE = 1, COL_NAME = 2;

	@Override
	public String[] declareColumns() {
		return new String[]{"", "Type", "Name"};
	}

	@Override
	public Object resolveValue(ImportableContent row, int column) {
		switch (column) {
			case COL_SELECTED:
				return row.isSelected();
			case COL_TYPE:
				return row.formatType();
			case COL_NAME:
				return row.formatName();
		}
		return "?";
	}

	@Override
	public Class<?> getColumnClass(int col) {
		// A Boolean column is rendered as a checkbox.
		return COL_SELECTED == col ? Boolean.class : String.class;
	}
}
