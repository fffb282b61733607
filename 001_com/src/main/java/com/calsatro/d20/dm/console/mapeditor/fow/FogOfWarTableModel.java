/*
 * Adapts fog-of-war polygons to a four-column table of visibility, name, group and lock. Clicking
 * the visibility or lock cell flips that flag on the polygon and then redraws the DM's map view,
 * while name and group are edited in place as text.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.VizAndLockTableModel;

final class FogOfWarTableModel extends VizAndLockTableModel<Polygon> {
	private final DM dm;

	FogOfWarTableModel(DM dm) {
		this.dm = dm;
	}

	public String[] declareColumns() {
		return Columns.ALL;
	}

	/**
	 * Any column outside the four declared ones shows "?".
	 */
	public Object resolveValue(Polygon p, int column) {
		return switch (column) {
			case Columns.VIZ -> resolveViz(p);
			case Columns.NAME -> p.getName();
			case Columns.GROUP -> p.getGroup();
			case Columns.LOCK -> resolveLock(p);
			default -> "?";
		};
	}

	/**
	 * Every polygon passes, whatever the filter text is.
	 */
	@Override
	protected boolean acceptsFilter(Polygon p, String filter) {
		return true;
	}

	@Override
	protected boolean isItemVisible(Polygon p) {
		return p.isVisible();
	}

	@Override
	protected void toggleVisibility(Polygon p) {
		p.setVisible(!p.isVisible());
		refreshMapView();
	}

	/**
	 * Marks the map view's buffer dirty and then refreshes it; both toggles call this after
	 * changing the polygon so the map shows the new flag.
	 */
	private void refreshMapView() {
		GenericMapView mapView = this.dm.accessMapView();
		mapView.makeBufferDirty();
		mapView.refresh();
	}

	@Override
	protected boolean isItemLocked(Polygon p) {
		return p.isTranslationLock();
	}

	@Override
	protected void toggleLocked(Polygon p) {
		p.setTranslationLock(!p.isTranslationLock());
		refreshMapView();
	}

	/**
	 * Only name and group are editable; visibility and lock change through the toggles instead.
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == Columns.NAME || columnIndex == Columns.GROUP;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		Polygon p = accessRow(rowIndex);
		if (Columns.NAME == columnIndex)
			p.setName(value.toString());

		if (Columns.GROUP == columnIndex)
			p.setGroup(value.toString());
	}

	interface Columns {
		int VIZ = 0;
		int NAME = 1;
		int GROUP = 2;
		int LOCK = 3;
		/**
		 * The visibility and lock columns have blank headers.
		 */
		String[] ALL = {"", "Name", "Group", ""};
	}
}
