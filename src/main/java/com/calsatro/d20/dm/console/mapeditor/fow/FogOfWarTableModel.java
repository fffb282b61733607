/*
 * Table model for fog polygons with a visibility toggle, editable name and group, and a
 * translation-lock toggle. Each toggle changes the polygon directly, then dirties the map buffer
 * and refreshes the view. Name and group edits write straight into the polygon. The console
 * filters polygons before handing rows here, so acceptsFilter lets every item through.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.VizAndLockTableModel;

final class FogOfWarTableModel extends VizAndLockTableModel<Polygon> {
	/**
	 * Column order for the table. The empty headers belong to the visibility and lock icon
	 * columns, which the console caps at 20 pixels wide.
	 */
	interface C {
		String[] ALL = { "", "Name", "Group", "" };
		int VIZ = 0;
		int NAME = 1;
		int GROUP = 2;
		int LOCK = 3;
	}
	
	private final DM dm;
	
	FogOfWarTableModel(DM dm){
		this.dm = dm;
	}

	@Override
	public String[] declareColumns() {
		return C.ALL;
	}
	
	@Override
	public Object resolveValue(Polygon poly, int col) {
		switch (col) {
		case C.VIZ:
			return resolveViz(poly);

		case C.LOCK:
			return resolveLock(poly);

		case C.NAME:
			return poly.getName();

		case C.GROUP:
			return poly.getGroup();

		default:
			return "?";
		}
	}
	
	@Override
	protected boolean acceptsFilter(Polygon item, String filterUPPER) {
		return true;
	}
	@Override
	protected boolean isItemVisible(Polygon poly) {
		return poly.isVisible();
	}
	@Override
	protected void toggleVisibility(Polygon poly) {
		poly.setVisible(!poly.isVisible());
		refreshMapView();
	}
	@Override
	protected boolean isItemLocked(Polygon poly) {
		return poly.isTranslationLock();
	}
	@Override
	protected void toggleLocked(Polygon poly) {
		poly.setTranslationLock(!poly.isTranslationLock());
		refreshMapView();
	}
	
	private void refreshMapView() {
		final GenericMapView view = this.dm.accessMapView();
		view.makeBufferDirty();
		view.refresh();
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		switch(column){
			case C.NAME:
			case C.GROUP:
				return true;
			default:
				return false;
		}
	}
	
	@Override
	public void setValueAt(Object aValue, int row, int column) {
		Polygon vert = accessRow(row);
		// Only the name and group columns are written, each from aValue's toString; edits to other
		// columns are ignored.
		if(C.NAME==column)
			vert.setName(aValue.toString());
		if(C.GROUP==column)
			vert.setGroup(aValue.toString());
	}
}
