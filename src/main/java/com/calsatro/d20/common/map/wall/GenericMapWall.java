/*
 * A straight wall segment between two grid vertices, with a color, that can be serialized and
 * drawn onto a map view. The coordinate setters clear a cached description string, and toString
 * rebuilds it on its next call. Equality and hashing use only the four coordinates, in order:
 * walls of different colors compare equal, but (0,0)->(1,0) differs from (1,0)->(0,0).
 */
package com.calsatro.d20.common.map.wall;

import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;

public class GenericMapWall implements Serializable {

    protected int _x1, _y1, _x2, _y2;
    /**
     * The color of the wall should consider the color of the door, portal,
     * window
     */
    protected Color _colorWall;

    /**
     * Transient, so it is not serialized and starts as null after reading; null means toString
     * must rebuild it.
     */
    private transient String cachedString;
    public String getName() {
        return "Wall";
    }
    public GenericMapWall() {
        _x1 = 0;
        _y1 = 0;
        _x2 = 0;
        _y2 = 0;
        _colorWall = Color.BLACK;
    }

    public GenericMapWall(GenericMapWall gmw) {
        this(gmw._x1, gmw._y1, gmw._x2, gmw._y2);
        this._colorWall = gmw._colorWall;
    }

    /**
     * Rejects a zero-length wall, so (2,3,2,3) throws, while (2,3,2,4) is accepted.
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

    public Point getFrom() {
        return new Point(_x1, _y1);
    }

    public void setFrom(Point from) {
        this._x1 = from.x;
        this._y1 = from.y;
        cachedString = null;
    }

    public Point getTo() {
        return new Point(_x2, _y2);
    }

    public void setTo(Point to) {
        this._x2 = to.x;
        this._y2 = to.y;
        cachedString = null;
    }

    public void assignX1(int x1) {
        this._x1 = x1;
        cachedString = null;
    }

    public void assignY1(int y1) {
        this._y1 = y1;
        cachedString = null;
    }

    public void assignX2(int x2) {
        this._x2 = x2;
        cachedString = null;
    }

    public void assignY2(int y2) {
        this._y2 = y2;
        cachedString = null;
    }

    public Color getColor_Wall() {
        return _colorWall;
    }

    public void setColor_Wall(Color colorWall) {
        // The Color(int) constructor reads the value as opaque RGB, so any alpha in colorWall is
        // dropped; a null argument throws.
        this._colorWall = new Color(colorWall.getRGB());
    }

    public void draw(Graphics2D g, GenericMapView view) {
        draw(g, view, true);
    }

    public void draw(Graphics2D g, GenericMapView view, boolean drawColor) {
        // The stroke width is a tenth of the cell size and at least 1, so 30 pixels per cell gives
        // 3. Any size under 10 gives 1. The stroke stays set on g after the call.
        BasicStroke outline = new BasicStroke(Math.max(1, view.accessState().getPixelsPerCell() / 10));
        g.setStroke(outline);
        // When drawColor is false, the line uses whatever color the caller last set on g.
        if (drawColor) {
            g.setColor(_colorWall);
        }

        // draw walls from the cell corners, not cell center.
        Point from = view.getVertex(_x1, _y1);
        Point to = view.getVertex(_x2, _y2);

        g.drawLine(from.x, from.y, to.x, to.y);
    }

    public boolean isVertical() {
        return (_x1 == _x2) ? true : false;
    }

    public boolean isHorizatonal() {
        return (_y1 == _y2) ? true : false;
    }

    public boolean equals(Object o) {
        if (o instanceof GenericMapWall) {
            GenericMapWall wall = (GenericMapWall) o;
            return equals(wall._x1, wall._y1, wall._x2, wall._y2);
        }
        return false;
    }

    public int hashCode() {
        // Uses the same four fields that equals compares, so walls that are equal also hash equal.
        return 31 * (31 * (31 * _x1 + _y1) + _x2) + _y2;
    }

    public boolean equals(int x1, int y1, int x2, int y2) {
        return (_x1 == x1) && (_y1 == y1) && (_x2 == x2) && (_y2 == y2);
    }

    public String toString() {
        // Built only on first use, or after a setter has cleared it.
        if(cachedString == null) {
            StringBuffer buf = new StringBuffer(getName());
            buf.append(" (");
            buf.append(_x1);
            buf.append(',');
            buf.append(_y1);
            buf.append(") -> (");
            buf.append(_x2);
            buf.append(',');
            buf.append(_y2);
            buf.append(')');
            cachedString = buf.toString();
        }
        return cachedString;
    }
}
