/*
 * Lets the user drag over the image, shown at the drag-grid zoom, to mark a block of grid cells.
 * While hovering, the column and row under the cursor are drawn. While dragging, the rectangle
 * snapped to cell boundaries is drawn with its size in cells. On release, the snapped rectangle is
 * passed to commitGridRect. verify reads the current map size from the dimension editor.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class DragToDefineGridAction extends AbstractMapToolAction {
	private static final Logger LOG = Logger.getLogger(DragToDefineGridAction.class);

	private Dimension _dim;

	private JCheckBox _checkBox;

	DragToDefineGridAction(CreateMapReduxWRP wrp, ConfigureMapVC config) {
		super(wrp, "Drag to Define Grid", config);
		setEnabled(false);
	}

	@Override
	protected void addConsoleContent(Box consoleBox) {
		consoleBox.add(buildContentZooms());
	}

	@Override
	protected void verify() throws VerificationException {
		// _dim is cleared first so that a failed resolve leaves null rather than an old size.
		_dim = null;
		_dim = _config._vcDim.resolve();
	}

	@Override
	protected JComponent buildCanvasContent() {
		return LAF.Area.sPane( new DragToDefineArea(new ZoomLevel(_wrp._def.getDragGridZoom())) );
	}

	/**
	 * Both corners are snapped down to multiples of the cell size. With ps=20, p1=(45,70) and
	 * p2=(10,130), the result is x=0, y=60, xf=40, yf=120, giving Rectangle(0,60,40,60), which is
	 * 2 by 3 cells. A drag inside one cell gives zero width or height.
	 */
	private Rectangle gridRect(Point p1, Point p2) {
		int ps = (int) _wrp._def.getDragGridZoom();
		int x = (Math.min(p1.x, p2.x)/ps)*ps;
		int y = (Math.min(p1.y, p2.y)/ps)*ps;
		int xf = (Math.max(p1.x, p2.x)/ps)*ps;
		int yf = (Math.max(p1.y, p2.y)/ps)*ps;
		return new Rectangle(x, y, xf-x, yf-y);
	}
	private void commitGridRect(Rectangle rect) {
		int ps = (int) _wrp._def.getDragGridZoom();
		int wTiles = rect.width/ps;
		int hTiles = rect.height/ps;
	}

	@Override
	protected void commit() throws UserVisibleException {
	}

	private class DragToDefineArea extends FullSizeArea {
		private Point _hover;

		private Point _pressPoint;
		private Point _dragPoint;

		DragToDefineArea(ZoomLevel initial) {
			super(DragToDefineGridAction.this._wrp, initial, DragToDefineGridAction.this._config.peekImg());

			setCursor( new Cursor(java.awt.Cursor.CROSSHAIR_CURSOR) );
		}

		private void paintHoverLabel(Graphics2D g, Color c) {
			int ds = (int) _wrp._def.getDragGridZoom();

			StringBuilder sb = new StringBuilder();
			// With ds=20 and the cursor at (65,42), the label reads "3, 2" and is drawn 20 px
			// above the cursor.
			sb.append(_hover.x/ds).append(", ").append(_hover.y/ds);
			JAdvImageFactory.paintLabel(g, _hover.x, _hover.y-20, sb.toString(), OVERLAY_FONT, c);
		}
		private void paintDragRect(Graphics2D g, Color c) {
			Rectangle rect = gridRect(_pressPoint, _dragPoint);
			g.draw(rect);

			int ds = (int) _wrp._def.getDragGridZoom();

			StringBuilder sb = new StringBuilder();
			sb.append(rect.width/ds).append(" x ").append(rect.height/ds);
			// The size label is centred on the rectangle. It sits 10 px below the drag point when
			// dragging downward and 10 px above it otherwise.
			JAdvImageFactory.paintLabel(g, rect.x+rect.width/2, _pressPoint.y<_dragPoint.y ? _dragPoint.y+10 : _dragPoint.y-10, sb.toString(), OVERLAY_FONT, c);
		}

		@Override
		protected void paintOverlay(Graphics2D g) {
			Color c = D20LF.C.withoutAlpha(_wrp._def.getColorGrid());
			g.setColor(c);

			// Hover takes priority, and pressing clears _hover, so the rectangle is what shows
			// during a drag.
			if( null != _hover )
				paintHoverLabel(g, c);
			else if( null != _pressPoint && null != _dragPoint )
				paintDragRect(g, c);
		}
		@Override
		protected void mouseExited(MouseEvent e) {
			_hover = null;
		}
		@Override
		protected void mousePressed(MouseEvent e) {
			_hover = null;
			_pressPoint = e.getPoint();
		}
		@Override
		protected void mouseReleased(MouseEvent e) {
			// A press and release with no drag between them commits nothing. Both points are then
			// cleared so the next drag starts fresh.
			if( null != _pressPoint && null != _dragPoint )
				commitGridRect(gridRect(_pressPoint, _dragPoint));

			_pressPoint = null;
			_dragPoint = null;
		}
		@Override
		protected void mouseMoved(MouseEvent e) {
			_hover = e.getPoint();
		}
		@Override
		protected void mouseDragged(MouseEvent e) {
			_dragPoint = e.getPoint();
		}
	}
}
