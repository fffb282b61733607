/*
 * Models a circle by center and radius, with distance and containment queries, plus a separate
 * half-space line stored as two points. The side tests delegate to MathUtilities.whichSideOfLine,
 * treating 1 as the far side and -1 as the near side. Any other result gives false from both
 * tests.
 */
package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;

public class Circle
{
	private Point2D _center;
	private double _radius;
	private Point2D _halfSpaceStart;
	private Point2D _halfSpaceEnd;

	public Circle()
	{
		this._center = new Point2D.Double();
		this._radius = 0.0D;
		this._halfSpaceStart = new Point2D.Double();
		this._halfSpaceEnd = new Point2D.Double();
	}

	public Circle(double radius, double x, double y)
	{
		this._center = new Point2D.Double();
		this._radius = 0.0D;
		this._halfSpaceStart = new Point2D.Double();
		this._halfSpaceEnd = new Point2D.Double();
		this._center.setLocation(x, y);
		this._radius = radius;
	}

	public void setCenter(double x, double y)
	{
		this._center.setLocation(x, y);
	}

	public Point2D getCenter()
	{
		// Returns the internal point itself, so a caller that moves it also moves the circle.
		return this._center;
	}

	public void setRadius(double radius)
	{
		this._radius = radius;
	}

	public double getRadius()
	{
		return this._radius;
	}

	/**
	 * The comparison is strict, so a point exactly on the rim counts as outside: radius 5 and a
	 * point 5 units away gives false.
	 */
	public boolean pointInside(Point2D point)
	{
		if (distanceFromCenter(point) < this._radius) {
			return true;
		}

		return false;
	}

	/**
	 * Copies the coordinates into points the circle owns, so later changes to start or end leave
	 * the stored line unchanged.
	 */
	public void setHalfSpace(Point2D start, Point2D end)
	{
		this._halfSpaceStart.setLocation(start);
		this._halfSpaceEnd.setLocation(end);
	}

	public boolean isOnFarSide(Point2D point)
	{
		if (MathUtilities.whichSideOfLine(this._halfSpaceStart, this._halfSpaceEnd, point) == 1) {
			return true;
		}

		return false;
	}

	public boolean isOnNearSide(Point2D point)
	{
		if (MathUtilities.whichSideOfLine(this._halfSpaceStart, this._halfSpaceEnd, point) == -1) {
			return true;
		}

		return false;
	}

	public double distanceFromCenter(Point2D point)
	{
		double difx = this._center.getX() - point.getX();
		double dify = this._center.getY() - point.getY();
		return Math.sqrt(difx * difx + dify * dify);
	}

	/**
	 * Signed distance: negative inside, zero on the rim, positive outside. With center (0,0) and
	 * radius 5, point (3,4) gives 5 - 5 = 0, and (6,8) gives 5.
	 */
	public double distanceFromEdge(Point2D point)
	{
		double difx = this._center.getX() - point.getX();
		double dify = this._center.getY() - point.getY();
		return Math.sqrt(difx * difx + dify * dify) - this._radius;
	}

}
