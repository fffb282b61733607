/*
 * A circle with a mutable center and radius, used for point tests: strict inside checks and
 * distances to the center or the rim. A separate line, set through setHalfSpace, splits the plane,
 * and points are classed against it by the sign that MathUtilities.whichSideOfLine returns.
 */
package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;

public class Circle {
	private Point2D _center = new Point2D.Double();
	private double _radius = 0;
	private Point2D _halfSpaceStart = new Point2D.Double();
	private Point2D _halfSpaceEnd = new Point2D.Double();

	public Circle() {
	}
	
	public Circle(double radius, double x, double y) {
		_center.setLocation(x, y);
		_radius = radius;
	}
	
	public void setCenter(double x, double y) {
		_center.setLocation(x, y);
	}

	public Point2D getCenter() {
		return _center;
	}

	public void setRadius(double radius) {
		_radius = radius;
	}

	public double getRadius() {
		return _radius;
	}

	public boolean pointInside(Point2D point) {
		// Strict comparison, so a point exactly on the rim counts as outside.
		if (distanceFromCenter(point) < _radius) {
			return true;
		} else {
			return false;
		}
	}

	public void setHalfSpace(Point2D start, Point2D end) {
		_halfSpaceStart.setLocation(start);
		_halfSpaceEnd.setLocation(end);
	}

	public boolean isOnFarSide(Point2D point) {
		// Only a return of 1 means far side, and isOnNearSide needs -1, so any other return value
		// makes both methods false.
		if (MathUtilities.whichSideOfLine(_halfSpaceStart, _halfSpaceEnd, point) == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isOnNearSide(Point2D point) {
		if (MathUtilities.whichSideOfLine(_halfSpaceStart, _halfSpaceEnd, point) == -1) {
			return true;
		} else {
			return false;
		}
	}

	public double distanceFromCenter(Point2D point) {
		double x = _center.getX() - point.getX();
		double y = _center.getY() - point.getY();
		return Math.sqrt((x * x) + (y * y));
	}

	public double distanceFromEdge(Point2D point) {
		double x = _center.getX() - point.getX();
		double y = _center.getY() - point.getY();
		// Negative inside the circle: with radius 5 at the origin, point (3,4) gives 5 - 5 = 0 and
		// point (0,0) gives 0 - 5 = -5.
		return Math.sqrt((x * x) + (y * y)) - _radius;
	}

}
