/*
 * A wall segment between two grid vertices with a colour, drawn as a line whose width scales with
 * the zoom. Setters that move an endpoint clear a cached toString text. Equality and hashing use
 * only the four coordinates, in order.
 */
package com.calsatro.d20.common.map.wall;

import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;

public class GenericMapWall
		implements Serializable {
	protected int _x1, _y1, _x2, _y2;
	protected Color _colorWall;

	/**
	 * Transient, so it is rebuilt lazily after deserialization; each coordinate change must null
	 * it, while colour changes need not because the text leaves colour out.
	 */
	private transient String cachedString;

	{
		this._x1 = 0;
		this._y1 = 0;
		this._x2 = 0;
		this._y2 = 0;
		this._colorWall = Color.BLACK;
	}

	public GenericMapWall(GenericMapWall wall) {
		this(wall._x1, wall._y1, wall._x2, wall._y2);
		this._colorWall = wall._colorWall;
	}

	public String getName() {
		return "Wall";
	}

	/**
	 * Only a zero-length segment is rejected, yet the no-arg constructor still produces one at
	 * (0,0) from the initializer block.
	 */
	public GenericMapWall(int x1, int y1, int x2, int y2) {
		if (x1 == x2 && y1 == y2) {
			throw new IllegalArgumentException("Wall must be a line, not a point");
		}

		this._x1 = x1;
		this._y1 = y1;
		this._x2 = x2;
		this._y2 = y2;

		this._colorWall = Color.BLACK;
	}

	/**
	 * Keeps the initializer defaults, so isVertical and isHorizatonal are both true until
	 * endpoints are set.
	 */
	public GenericMapWall() {

	}

	public Point getFrom() {
		return new Point(this._x1, this._y1);
	}

	public void setFrom(Point from) {
		this._x1 = from.x;
		this._y1 = from.y;

		this.cachedString = null;
	}

	public Point getTo() {
		return new Point(this._x2, this._y2);
	}

	public void setTo(Point to) {
		this._x2 = to.x;
		this._y2 = to.y;

		this.cachedString = null;
	}

	public void assignX1(int x1) {
		this._x1 = x1;
		this.cachedString = null;
	}

	public void assignY1(int y1) {
		this._y1 = y1;
		this.cachedString = null;
	}

	public void assignX2(int x2) {
		this._x2 = x2;
		this.cachedString = null;
	}

	public void assignY2(int y2) {
		this._y2 = y2;
		this.cachedString = null;
	}

	public Color getColor_Wall() {
		return this._colorWall;
	}

	public void setColor_Wall(Color colorWall) {
		// Color(int) ignores the alpha byte, so the stored colour is opaque; a null argument
		// throws from getRGB.
		this._colorWall = new Color(colorWall.getRGB());
	}

	public void draw(Graphics2D g2d, GenericMapView mapView) {
		this.draw(g2d, mapView, true);
	}

	public void draw(Graphics2D g2d, GenericMapView mapView, boolean standardRender) {
		// Stroke is a tenth of a cell by integer division, at least 1: 25 pixels per cell gives 2,
		// and 8 gives 1. The stroke is set on the caller's context, and with standardRender false
		// the caller's colour is kept.
		g2d.setStroke(new BasicStroke(Math.max(1, mapView.accessState().getPixelsPerCell() / 10)));

		if (standardRender) {
			g2d.setColor(this._colorWall);
		}

		Point startVertex = mapView.getVertex(this._x1, this._y1);
		Point endVertex = mapView.getVertex(this._x2, this._y2);

		g2d.drawLine(startVertex.x, startVertex.y, endVertex.x, endVertex.y);
	}

	public boolean isVertical() {
		return this._x1 == this._x2;
	}

	public boolean isHorizatonal() {
		return this._y1 == this._y2;
	}

	/**
	 * Two walls with the same ends in reverse order are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof GenericMapWall) {
			GenericMapWall mw = (GenericMapWall) o;
			return equals(mw._x1, mw._y1, mw._x2, mw._y2);
		}

		return false;
	}

	public boolean equals(int mwx1, int mwy1, int mwx2, int mwy2) {
		return (this._x1 == mwx1 && this._y1 == mwy1 && this._x2 == mwx2 && this._y2 == mwy2);
	}

	@Override
	public int hashCode() {
		return ((this._x1 * 31 + this._y1) * 31 + this._x2) * 31 + this._y2;
	}

	@Override
	public String toString() {
		if (this.cachedString == null) {
			StringBuffer buffer = new StringBuffer(getName()).append(" (").append(this._x1).append(',').append(this._y1).append(") -> (").append(this._x2).append(',').append(this._y2).append(')');
			this.cachedString = buffer.toString();
		}

		return this.cachedString;
	}
}
