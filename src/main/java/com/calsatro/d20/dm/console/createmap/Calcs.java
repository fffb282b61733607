package com.calsatro.d20.dm.console.createmap;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Fits a grid of squares inside a canvas, centred, with the same whole number of pixels per
 * square.
 */
final class Calcs {
	private int maxX;
	private int maxY;
	int _numCols;
	int _numRows;
	int _pixelsW;
	int _pixelsH;
	int _fromX;
	int _fromY;
	int _toX;
	int _toY;
	double _delta;

	void update(final Dimension dimCanvas, final Dimension dimSquares) {
		// Extents are size minus one so _toX and _toY stay valid pixel indices. The square counts
		// must be positive, since they are used as divisors.
		maxX = dimCanvas.width - 1;
		maxY = dimCanvas.height - 1;
		_numCols = dimSquares.width;
		_numRows = dimSquares.height;

		// Pick the scale (pixels per square) so the whole grid fits in the canvas
		{
			final boolean wideCanvas = (maxX >= maxY);
			final boolean wideSquares = (_numCols >= _numRows);

			if (wideCanvas) {
				if (wideSquares) {
					// Fit to the width first, then fall back to the height if it overflows
					_delta = maxX / (double) _numCols;
					_pixelsW = maxX;
					_pixelsH = (int) (_numRows * _delta);

					if (_pixelsH > maxY) {
						_pixelsH = maxY;
						_delta = maxY / (double) _numRows;
						_pixelsW = (int) (_numCols * _delta);
					}
				} else {
					// Fit to the height
					_delta = maxY / (double) _numRows;
					_pixelsW = (int) (_numCols * _delta);
					_pixelsH = maxY;
				}
			} else {
				if (wideSquares) {
					// Fit to the width
					_delta = maxX / (double) _numCols;
					_pixelsW = maxX;
					_pixelsH = (int) (_numRows * _delta);
				} else {
					// Fit to the height first, then fall back to the width if it overflows
					_delta = maxY / (double) _numRows;
					_pixelsW = (int) (_numCols * _delta);
					_pixelsH = maxY;
					if (_pixelsW > maxX) {
						_pixelsW = maxX;
						_delta = maxX / (double) _numCols;
						_pixelsH = (int) (_numRows * _delta);
					}
				}
			}
		}

		// Truncating delta keeps every square the same whole-pixel size. Example: a 501x401 canvas
		// with 30x20 squares gives delta 16.67 and then 16, so the grid is 480x320 from (10,40) to
		// (490,360).
		_pixelsW = ((int) _delta) * dimSquares.width;
		_pixelsH = ((int) _delta) * dimSquares.height;

		_fromX = (maxX - _pixelsW) / 2;
		_fromY = (maxY - _pixelsH) / 2;
		_toX = _fromX + _pixelsW;
		_toY = _fromY + _pixelsH;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("From (").append(_fromX).append(',').append(_fromY).append(')');
		sb.append("; To (").append(_toX).append(',').append(_toY).append(')');
		sb.append("; Actual (").append(_pixelsW).append('x').append(_pixelsH).append(')');
		return sb.toString();
	}

	boolean isWithin(final Point p) {
		// Both edges are inclusive.
		return (p.x >= _fromX && p.x <= _toX && p.y >= _fromY && p.y <= _toY);
	}
}
