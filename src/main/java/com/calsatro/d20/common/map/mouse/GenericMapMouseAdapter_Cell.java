/*
 * Turns raw mouse events into callbacks that also carry the cell under the cursor. Each final
 * handler first records button state and then, only when the view has a map, resolves the pixel
 * position to a cell and calls the matching two-argument method. Drags are reported only while the
 * left button is held. Resolving off-map positions is opt-in through allowOutOfBounds.
 */
package com.calsatro.d20.common.map.mouse;

import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Map mouser that passes the cell under the mouse cursor along with each
 * mouse event.
 */
public abstract class GenericMapMouseAdapter_Cell extends AbstractMapMouser {
	/**
	 * Set on press and cleared on release, even when no map is loaded; _downLeft gates drag
	 * delivery.
	 */
	protected boolean _downLeft, _downRight;
	private boolean outOfBoundsAllowed;

	public GenericMapMouseAdapter_Cell(GenericMapView view) {
		this(view, new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public GenericMapMouseAdapter_Cell(GenericMapView view, Cursor defaultCursor) {
		super(view, defaultCursor);
		// The cursor is applied to the view once, at construction.
		view.setCursor(defaultCursor);
		outOfBoundsAllowed = false;
	}

	/**
	 * Affects every later conversion in cellCoordOf, and nothing here turns it back off.
	 */
	protected void allowOutOfBounds() {
		this.outOfBoundsAllowed = true;
	}

	protected abstract void leftPressed(MouseEvent e, Point cell);

	protected abstract void rightPressed(MouseEvent e, Point cell);

	protected abstract void leftReleased(MouseEvent e, Point cell);

	protected abstract void rightReleased(MouseEvent e, Point cell);

	protected abstract void mouseMoved(MouseEvent e, Point cell);

	protected abstract void leftDragged(MouseEvent e, Point cell);

	/** @return point on the map of the mouse cursor */
	private Point cellCoordOf(MouseEvent e) {
		Point coord = new Point(e.getX(), e.getY());
		Point cell;
		if (!this.outOfBoundsAllowed)
			cell = _mapView.getCellCoord(coord);
		else
			cell = _mapView.getCellCoordIncludingOutOfBounds(coord);
		return cell;
	}

	@Override
	public final void leftPressed(MouseEvent e) {
		_downLeft = true;

		if (_mapView.hasMap())
			leftPressed(e, cellCoordOf(e));
	}

	@Override
	public final void rightPressed(MouseEvent e) {
		_downRight = true;

		if (_mapView.hasMap())
			rightPressed(e, cellCoordOf(e));
	}

	@Override
	public final void leftReleased(MouseEvent e) {
		_downLeft = false;

		if (_mapView.hasMap())
			leftReleased(e, cellCoordOf(e));
	}

	@Override
	public final void rightReleased(MouseEvent e) {
		_downRight = false;

		if (_mapView.hasMap())
			rightReleased(e, cellCoordOf(e));
	}

	@Override
	public final void mouseMoved(MouseEvent e) {
		if (_mapView.hasMap())
			mouseMoved(e, cellCoordOf(e));
	}

	@Override
	public final void mouseDragged(MouseEvent e) {
		// Right-button drags are never delivered.
		if (_mapView.hasMap() && _downLeft)
			leftDragged(e, cellCoordOf(e));
	}
}
