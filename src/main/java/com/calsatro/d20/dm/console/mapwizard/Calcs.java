/*
 * Fits a grid of square cells, given as columns by rows, inside an area and centres it. The cell
 * size, pixel extent and corners are kept in package fields. update must run before the fields or
 * isWithin are read.
 */
package com.calsatro.d20.dm.console.mapwizard;

import java.awt.Dimension;
import java.awt.Point;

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

	void update(Dimension area, Dimension gridDim) {
		this.maxX = area.width - 1;
		this.maxY = area.height - 1;
		this._numCols = gridDim.width;
		this._numRows = gridDim.height;

		// Which side is fitted first follows the shapes. When the area and the grid are both wider
		// than tall, or both taller than wide, the other side is checked and the cell is shrunk if
		// it would overflow.
		boolean didBoundsWiderThanTall = this.maxX >= this.maxY;
		boolean didGridWiderThanTall = this._numCols >= this._numRows;

		if (didBoundsWiderThanTall) {
			if (didGridWiderThanTall) {
				this._delta = (double) this.maxX / (double) this._numCols;
				int newHeight = (int) ((double) this._numRows * this._delta);
				if (newHeight > this.maxY) {
					this._delta = (double) this.maxY / (double) this._numRows;
				}
			} else {
				this._delta = (double) this.maxY / (double) this._numRows;
			}
		} else if (didGridWiderThanTall) {
			this._delta = (double) this.maxX / (double) this._numCols;
		} else {
			this._delta = (double) this.maxY / (double) this._numRows;
			int newWidth = (int) ((double) this._numCols * this._delta);
			if (newWidth > this.maxX) {
				this._delta = (double) this.maxX / (double) this._numCols;
			}
		}
		// The cell size is cut to whole pixels before multiplying. For an 801x601 area and a 20x10
		// grid, delta is 800/20 = 40 and the height of 400 fits within 600, so the grid is 800x400
		// and runs from (0,100) to (800,500).
		this._pixelsW = (int) this._delta * gridDim.width;
		this._pixelsH = (int) this._delta * gridDim.height;

		this._fromX = (this.maxX - this._pixelsW) / 2;
		this._fromY = (this.maxY - this._pixelsH) / 2;
		this._toX = this._fromX + this._pixelsW;
		this._toY = this._fromY + this._pixelsH;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("From (").append(this._fromX).append(',').append(this._fromY).append(')');
		sb.append("; To (").append(this._toX).append(',').append(this._toY).append(')');
		sb.append("; Actual (").append(this._pixelsW).append('x').append(this._pixelsH).append(')');
		return sb.toString();
	}

	/**
	 * The bounds are inclusive at both ends.
	 */
	boolean isWithin(Point pointTranslated) {
		return pointTranslated.x >= this._fromX && pointTranslated.x <= this._toX && pointTranslated.y >= this._fromY && pointTranslated.y <= this._toY;
	}
}
