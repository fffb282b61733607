/*
 * A 2D control point with an integer id and a count of the segments attached to it. A Provider
 * hands out ids, and TrivialProvider counts up from zero. segmentAssociated and
 * segmentDisAssociated move the count, which isLeaf reads. The active and part-of-segment flags
 * are transient, so they come back false after deserialization. equals matches knots by id alone,
 * while areEqual matches them by position.
 */
package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;
import java.io.Serializable;

public class Knot implements Serializable {

	public interface Provider {
		int generateKnotId();
	}
	
	public static class TrivialProvider implements Provider {

		private int _nextId = 0;

		@Override
		public int generateKnotId() {
			// Post-increment, so the first id handed out is 0, then 1, 2 and so on.
			return _nextId++;
		}
	}

	
	private final Point2D.Double _point = new Point2D.Double();
	transient private boolean _active = false;
	transient private boolean _partOfSegment = false;
	private int _id;

	private int _count = 0;

	@Deprecated
	public Knot() {
		// no knot information
	}

	/**
	 * Copies the position and id only, so the copy starts with a count of 0, is a leaf, and has
	 * both flags false.
	 */
	public Knot(Knot knot) {
		this.setKnot(knot.X(), knot.Y());
		this.setId(knot.getId());
	}
	
	public Knot(double x, double y) {
		this.setKnot(x, y);
	}

	@Deprecated
	public int getCount() {
		return this._count;
	}

	@Deprecated
	public void setCount(int count) {
		this._count = count;
	}
	
	public void segmentAssociated() {
		this._count++;
	}
	
	public void segmentDisAssociated() {
		this._count--;
		// Clamped so that extra disassociate calls leave the count at zero rather than negative.
		if(0 > this._count) {
			this._count = 0;
		}
	}

	public boolean isLeaf() {
		boolean isLeaf;
		// A count of 0 or 1 is a leaf: for example, the end of a single segment has a count of 1.
		if (2 > this._count) {
			isLeaf = true;
		} else {
			isLeaf = false;
		}
		return isLeaf;
	}

	public double X() {
		return this._point.getX();
	}

	public double Y() {
		return this._point.getY();
	}

	public int getId() {
		return this._id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public Point2D.Double getPoint() {
		// Returns the knot's own point object, so a caller who changes it moves the knot.
		return _point;
	}

	public void setPoint(Point2D.Double point) {
		this._point.setLocation(point);
	}

	public void setKnot(double x, double y) {
		this._point.setLocation(x, y);
	}
	
	public void pokeKnot(Knot knot) {
		this._point.setLocation(knot.X(), knot.Y());
	}

	public Knot copyKnot() {
		return new Knot(this);
	}
	
	public void translateBy(Point2D offset) {
		this._point.setLocation(this._point.getX() + offset.getX(), this._point.getY() + offset.getY());
	}

	public boolean isActive() {
		return this._active;
	}

	public void activate() {
		this._active = true;
	}
	
	public void deactivate() {
		this._active = false;
	}

	public boolean isPartOfSegment() {
		return this._partOfSegment;
	}

	public void makeAsPartOfSegment(boolean partOfSegment) {
		this._partOfSegment = partOfSegment;
	}

	public boolean equals(Knot knot) {
		boolean result = false;
		// Only ids are compared, so two knots at different positions that share an id are equal
		// here.
		if (this._id == knot.getId()) {
			result = true;
		}
		return result;
	}
	
	public boolean areEqual(Knot knot) {
		boolean result = false;
		// Positions are compared through MathUtilities.areEqual, and ids are ignored.
		if ((MathUtilities.areEqual(this._point.x, knot.getPoint().x)) && (MathUtilities.areEqual(this._point.y, knot.getPoint().y))) {
			result = true;
		}
		return result;
	}
	
	@Override
	public String toString() {

		return this._id + ":[" + this._point.getX() + " , " + this._point.getY() + "]";
	}

}
