/*
 * Lets the user drag the image under a fixed grid to choose where the map starts within it.
 * _offset holds the drag in canvas pixels at the drag zoom, snapped to whole multiples of that
 * zoom. Commit converts it back to image pixels, stores it in the definition, applies it to the
 * configuration and leaves the sub-mode. The commit button starts disabled and can also be
 * triggered by a double click.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JComponent;

final class DragToOffsetAction extends AbstractMapToolAction {
	private Dimension _dim;

	private final Point _offset;

	DragToOffsetAction(CreateMapReduxWRP wrp, ConfigureMapVC config) {
		super(wrp, "Drag to Offset Map", config);

		_offset = new Point();
		
		_buttonCommit.setEnabled(false);
	}

	@Override
	protected void addConsoleContent(Box consoleBox) {
		consoleBox.add(buildContentZooms());
	}

	@Override
	protected void verify() throws VerificationException {
		// _dim is cleared before resolving so that a failed resolve leaves null rather than an old
		// size. The grid painting below divides by _dim.
		_dim = null;
		_dim = _config._vcDim.resolve();
	}

	@Override
	protected JComponent buildCanvasContent() {
		return LAF.Area.sPane( new DragToOffsetArea(new ZoomLevel(_wrp._def.getDragGridZoom())) );
	}

	private void applyOffset(Point offset) {
		double dragGridZoom = _wrp._def.getDragGridZoom();
		// Dividing by the zoom turns canvas pixels back into image pixels. With zoom 4, an offset
		// of (-12,8) becomes (-3,2).
		Point offsetScaled = new Point( (int)(offset.x/dragGridZoom), (int)(offset.y/dragGridZoom) );
		_wrp._def.setOffset(offsetScaled);
		_wrp.peekConfigure().applyImageOffset(offsetScaled);
		_wrp.leaveSubMode();
	}
	@Override
	protected void commit() throws UserVisibleException {
		applyOffset(_offset);
	}

	private class DragToOffsetArea extends FullSizeArea {
		private Point _pressPoint;

		DragToOffsetArea(ZoomLevel initial) {
			super(DragToOffsetAction.this._wrp, initial, DragToOffsetAction.this._config.peekImg());

			setCursor( new Cursor(java.awt.Cursor.MOVE_CURSOR) );
		}

		@Override
		protected void paintImage(Graphics2D g) {
			// The whole source image is drawn into a _size-sized rectangle shifted by the current
			// offset.
			g.drawImage(DragToOffsetAction.this._config.peekImg(), DragToOffsetAction.this._offset.x, DragToOffsetAction.this._offset.y, DragToOffsetAction.this._offset.x+_size.width, DragToOffsetAction.this._offset.y+_size.height, 0, 0, DragToOffsetAction.this._config.imgW(), DragToOffsetAction.this._config.imgH(), this);
		}
		@Override
		protected void paintOverlay(Graphics2D g) {
			Dimension d = getSize();
			// Grid lines are limited to the smaller of the component and the image area.
			d.width = Math.min( d.width, _size.width );
			d.height = Math.min( d.height, _size.height );
			g.setColor(D20LF.C.withoutAlpha(DragToOffsetAction.this._wrp._def.getColorGrid()));

			Dimension dimMap = DragToOffsetAction.this._dim;
			int dw = DragToOffsetAction.this._config.imgW();
			int dh = DragToOffsetAction.this._config.imgH();

			// One cell spans the image width divided by the map's cell count, using integer
			// division, then passed through _def.zoom. For example, a 1000 px image over 20 cells
			// gives 50 px per cell before zoom. The floor of 1 keeps the loops advancing, and
			// resolve rejects sizes below 1, so the division has a non-zero divisor.
			int wTile = Math.max( 1, DragToOffsetAction.this._wrp._def.zoom(dw/dimMap.width) );
			int hTile = Math.max( 1, DragToOffsetAction.this._wrp._def.zoom(dh/dimMap.height) );

			// x-axis
			int wZoomed = DragToOffsetAction.this._wrp._def.zoom(dw);
			for( int x = 0; x <= wZoomed; x+=wTile )
				g.drawLine(x, 0, x, d.height);

			// y-axis
			int hZoomed = DragToOffsetAction.this._wrp._def.zoom(dh);
			for( int y = 0; y <= hZoomed; y+=hTile )
				g.drawLine(0, y, d.width, y);
		}
		@Override
		protected void mouseExited(MouseEvent e) { /* disinterested */ }
		@Override
		protected void mousePressed(MouseEvent e) {
			// The press point is stored relative to the current offset, so a new drag continues
			// from the existing offset instead of jumping back to zero.
			_pressPoint = e.getPoint();
			_pressPoint.translate(-DragToOffsetAction.this._offset.x, -DragToOffsetAction.this._offset.y);

			if( e.getClickCount() == 2 )
				DragToOffsetAction.this._buttonCommit.doClick();
		}
		@Override
		protected void mouseReleased(MouseEvent e) {
			if( !_pressPoint.equals(e.getPoint()) )
				DragToOffsetAction.this._buttonCommit.setEnabled(true);
			_pressPoint = null;
		}
		@Override
		protected void mouseMoved(MouseEvent e) { /* disinterested */ }
		@Override
		protected void mouseDragged(MouseEvent e) {
			Point moved = e.getPoint();
			DragToOffsetAction.this._offset.x = moved.x-_pressPoint.x;
			DragToOffsetAction.this._offset.y = moved.y-_pressPoint.y;
			
			double dragGridZoom = DragToOffsetAction.this._wrp._def.getDragGridZoom();
			// Each axis is snapped to a multiple of the zoom by truncating toward zero. With zoom
			// 4, a raw 13 becomes 12 and a raw -7 becomes -4.
			DragToOffsetAction.this._offset.x = (int) ((int) (DragToOffsetAction.this._offset.x/dragGridZoom)*dragGridZoom);
			DragToOffsetAction.this._offset.y = (int) ((int) (DragToOffsetAction.this._offset.y/dragGridZoom)*dragGridZoom);
		}
	}
}
