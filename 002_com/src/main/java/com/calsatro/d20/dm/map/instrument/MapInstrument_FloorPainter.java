/*
 * The base for tools that paint short ids into a floor grid of the shown map. A plain click or
 * drag sets cells to the current id, Shift-click flood-fills, and Ctrl-click picks up the cell's
 * id and calls recognizeFetchedID. Subclasses give the type name and react to a picked id. A
 * preference chooses whether peekFloor or peekFloor0 is painted.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapUtil;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public abstract class MapInstrument_FloorPainter extends MapInstrument_Default {
	/**
	 * Static, so every painter instance shares the chosen id and the changed flag.
	 */
	private static short _idToPaint = 0;
	/**
	 * Set when the id changes, so a press on the last painted cell still paints it with the new
	 * id.
	 */
	private static boolean _idChanged;
	private final DM _dm;
	private final Console_Abstract _console;
	protected ImageProvider _imgProvider;
	protected Point _location;
	private Point _hover;

	public MapInstrument_FloorPainter(DM parent, Console_Abstract console) {
		super(parent.accessMapView());
		this._dm = parent;
		this._console = console;
	}

	public void setIDToPaint(short id) {
		_idChanged = true;
		_idToPaint = id;
	}

	public short getIDToPaint() {
		return _idToPaint;
	}

	public boolean cancel() {
		return true;
	}

	public Console_Abstract accessLinkedConsole() {
		return this._console;
	}

	private short[][] currentFloor() {
		// The grids returned here are indexed [y][x].
		if (this._dm.accessPreferences().areCellsPaintedAbove()) {
			return this.accessMapView().accessMap().peekFloor();
		}
		return this.accessMapView().accessMap().peekFloor0();
	}

	protected void leftPressedLogic(MouseEvent e) {
		Point point = this.resolveLocation_Cell(e, false);
		GenericMapView mapView = this.accessMapView();

		if (point != null) {
			if (e.isControlDown()) {
				this.pickID(point);
			} else if (e.isShiftDown()) {
				MapUtil.flood(currentFloor(), point, _idToPaint);
				mapView.makeBufferDirty();
				mapView.repaint();
			} else if (!point.equals(this._location) || _idChanged) {
				_idChanged = false;
				short[][] floor = currentFloor();
				// The buffer is dirtied only when the stored value actually changes.
				if (floor[point.y][point.x] != _idToPaint) {
					floor[point.y][point.x] = _idToPaint;
					mapView.makeBufferDirty();
					mapView.repaint();
				}
				this._location = point;
			}
		} else {
			// Here point is null, so the test is true whenever a stroke was under way; the stroke
			// is ended and the instrument repainted.
			if (this._location != point) {
				this._location = null;
				mapView.repaint_Instrument();
			}
		}
	}

	protected void leftReleasedLogic(MouseEvent e) {
		this._location = null;
	}

	protected void mouseMovedLogic(MouseEvent e) {
		this._hover = this.resolveLocation_Cell(e, false);
		this.accessMapView().repaint_Instrument();
	}

	protected void mouseDraggedLogic(MouseEvent e) {
		// Dragging paints only after a plain press has set _location. Ctrl and Shift presses leave
		// it unset, so a drag after them paints nothing.
		if (null == _location) {
			return;
		}
		GenericMapView mapView = this.accessMapView();
		this._hover = this.resolveLocation_Cell(e, false);
		if (this._hover != null) {
			// Each drag event paints only the cell under the cursor, so cells passed over between
			// events are not filled in.
			if (!this._hover.equals(this._location)) {
				short[][] floor = currentFloor();
				if (floor[this._hover.y][this._hover.x] != _idToPaint) {
					floor[this._hover.y][this._hover.x] = _idToPaint;
					mapView.makeBufferDirty();
					mapView.repaint();
				} else {
					mapView.repaint_Instrument();
				}
				this._location = this._hover;
			}
		} else {
			// Leaving the grid ends the stroke, and because of the early return above, coming back
			// onto the grid does not resume it.
			if (this._location != this._hover) {
				this._location = null;
			}
			mapView.repaint_Instrument();
		}
	}

	public void draw(Graphics2D g2d, GenericMapView mapView) {
		if (this._hover != null) {
			Rectangle cellB = mapView.getCellBounds(this._hover.x, this._hover.y);
			g2d.setColor(D20LF.C.Map.guide());
			g2d.fillRect(cellB.x, cellB.y, cellB.width, cellB.height);
		}
	}

	public String getName() {
		return "Paint " + peekType() + 's';
	}

	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_Message iDropBar = new MapInstrumentDropBar_Message(this, true);
		iDropBar.assignMessage("Click and drag to paint; Ctrl-Click to pick up a color; Shift-Click to flood fill");
		return iDropBar;
	}

	private void pickID(Point cellToPick) {
		// setIDToPaint also raises _idChanged, so the next plain click repaints its cell.
		setIDToPaint(currentFloor()[cellToPick.y][cellToPick.x]);
		this.recognizeFetchedID();
	}

	protected abstract void recognizeFetchedID();

	protected abstract String peekType();
}
