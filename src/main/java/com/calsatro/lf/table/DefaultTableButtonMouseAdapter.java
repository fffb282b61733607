package com.calsatro.lf.table;

/**
 * Makes the button cells of a table work, and does nothing on other clicks.
 */
public class DefaultTableButtonMouseAdapter extends AbstractTableButtonMouseAdapter {
	public DefaultTableButtonMouseAdapter(MultiSortTable table) {
		super(table);
	}

	@Override
	protected void processNormalClick(TableClick post) {
	}

	@Override
	protected void processRightClick(TableClick post) {
	}
}
