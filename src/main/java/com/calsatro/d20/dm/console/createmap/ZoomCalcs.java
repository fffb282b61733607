package com.calsatro.d20.dm.console.createmap;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;

import org.apache.log4j.Logger;

/**
 * Holds one square zoom window of side _len centred on a map point, and the matching source square
 * of the same size in full-image pixels, so the zoom draws at 1:1.
 */
final class ZoomCalcs {
	private static final Logger LOG = Logger.getLogger(ZoomCalcs.class);

	int _len;
	int _fromX, _fromY, _toX, _toY;
	int _sX, _sY;
	private int _imageW, _imageH;
	private double _cellW;

	void update(int len, Calcs calcs, Point center, int imageW, int imageH) {
		this._len = len;

		int half = len / 2;
		int x = center.x;
		int y = center.y;

		_fromX = x - half;
		_fromY = y - half;
		_toX = _fromX + len;
		_toY = _fromY + len;

		// _sX and _sY first hold the point's offset from the rendered map's origin and are then
		// replaced by the source square's corner.
		_sX = x - calcs._fromX;
		_sY = y - calcs._fromY;
		// Relative position of the point within the rendered map
		double a = _sX;
		a = a / calcs._pixelsW;
		double b = _sY;
		b = b / calcs._pixelsH;
		// Source square in full image coordinates
		_sX = (int) (imageW * a);
		_sX -= len / 2;
		_sY = (int) (imageH * b);
		_sY -= len / 2;

		_imageW = imageW;
		_imageH = imageH;
		// Width of one grid column in image pixels, which is also its width in the zoom because
		// both squares share the side _len.
		_cellW = (double) imageW / calcs._numCols;
	}

	void renderZoom(Graphics2D g, Image image, ImageObserver observer) {
		g.drawImage(image, _fromX, _fromY, _toX, _toY, _sX, _sY, _sX + _len, _sY + _len, observer);
	}

	void renderGridAndBorder(Graphics2D g, boolean render) {
		g.setStroke(new BasicStroke(2));
		if (render) {
			// The source centre modulo _cellW is its distance past the previous grid line.
			// Subtracting that from the zoom centre gives that line's x. The two loops then step
			// right and left from it.
			double firstCol = (_sX + _len / 2) % _cellW;
			firstCol = _fromX + _len / 2 - firstCol;
			for (double x = firstCol; x <= _toX; x += _cellW) {
				if (x >= _fromX)
					g.drawLine((int) x, _fromY, (int) x, _toY);
			}
			for (double x = firstCol - _cellW; x >= _fromX; x -= _cellW) {
				if (x >= _fromX)
					g.drawLine((int) x, _fromY, (int) x, _toY);
			}
			double firstRow = (_sY + _len / 2) % _cellW;
			firstRow = _fromY + _len / 2 - firstRow;
			for (double y = firstRow; y <= _toY; y += _cellW) {
				if (y >= _fromY)
					g.drawLine(_fromX, (int) y, _toX, (int) y);
			}
			for (double y = firstRow - _cellW; y >= _fromY; y -= _cellW) {
				if (y >= _fromY)
					g.drawLine(_fromX, (int) y, _toX, (int) y);
			}
		}

		g.drawRect(_fromX, _fromY, _len, _len);
	}

	/**
	 * Zooming only shows something new when the square is narrower than the whole image.
	 */
	boolean isMeaningful() {
		return (_len < _imageW);
	}
}
