/*
 * Turns raw mouse events into callbacks that also carry the vertex under the cursor, resolving
 * positions with getVertexCoord. Each final handler records button state and then, only when the
 * view has a map, calls the matching two-argument method. Drags are reported only while the left
 * button is held and only when the position resolves to a vertex, together with the bounds of one
 * cell centred on that vertex.
 */
package com.calsatro.d20.common.map.mouse;

import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Map mouser that passes the vertex under the mouse cursor along with each
 * mouse event.
 */
public abstract class GenericMapMouseAdapter_Vertex extends AbstractMapMouser {
	/**
	 * leftDown gates drag delivery; both flags are set on press and cleared on release, even
	 * without a map.
	 */
	private boolean leftDown, rightDown;

	public GenericMapMouseAdapter_Vertex(GenericMapView view) {
		this(view, new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public GenericMapMouseAdapter_Vertex(GenericMapView view, Cursor defaultCursor) {
		super(view, defaultCursor);
	}


	/* Mouse Events */

	@Override
	public final void leftPressed(MouseEvent e) {
		this.leftDown = true;
		if (_mapView.hasMap())
			leftPressed(e, _mapView.getVertexCoord(new Point(e.getX(), e.getY())));
	}

	protected abstract void leftPressed(MouseEvent e, Point vertex);

	@Override
	public final void rightPressed(MouseEvent e) {
		this.rightDown = true;
		if (_mapView.hasMap())
			rightPressed(e, _mapView.getVertexCoord(new Point(e.getX(), e.getY())));
	}

	protected abstract void rightPressed(MouseEvent e, Point vertex);

	@Override
	public final void leftReleased(MouseEvent e) {
		this.leftDown = false;
		if (_mapView.hasMap())
			leftReleased(e, _mapView.getVertexCoord(new Point(e.getX(), e.getY())));
	}

	protected abstract void leftReleased(MouseEvent e, Point vertex);

	@Override
	public final void rightReleased(MouseEvent e) {
		this.rightDown = false;
		if (_mapView.hasMap())
			rightReleased(e, _mapView.getVertexCoord(new Point(e.getX(), e.getY())));
	}

	protected abstract void rightReleased(MouseEvent e, Point vertex);


	/* Mouse Motion Events */

	@Override
	public final void mouseMoved(MouseEvent e) {
		if (_mapView.hasMap())
			mouseMoved(e, _mapView.getVertexCoord(new Point(e.getX(), e.getY())));
	}

	protected abstract void mouseMoved(MouseEvent e, Point vertex);

	@Override
	public final void mouseDragged(MouseEvent e) {
		if (_mapView.hasMap() && this.leftDown) {
			// The cell size is read on each drag, so the current scale is always used.
			int pixelsPerCell = _mapView.accessState().getPixelsPerCell();
			int x = e.getX();
			int y = e.getY();
			Point vertex = _mapView.getVertexCoord(new Point(x, y));
			if (vertex != null) {
				// Bounds of one cell centred on the vertex's pixel position
				Point vertexPixelCoord = _mapView.getVertex(vertex.x, vertex.y);
				// With pixelsPerCell 40 and the vertex at pixel (120,80), the bounds are
				// Rectangle(100,60,40,40); an odd size of 41 uses an offset of 20.
				leftDragged(e, vertex, new Rectangle(vertexPixelCoord.x - pixelsPerCell / 2, vertexPixelCoord.y - pixelsPerCell / 2, pixelsPerCell, pixelsPerCell));
			}
		}
	}

	/**
	 * @param e base mouse event
	 * @param vertex coordinate the mouse is in
	 * @param vertexBounds bounds of the selected vertex
	 */
	protected abstract void leftDragged(MouseEvent e, Point vertex, Rectangle vertexBounds);
}
