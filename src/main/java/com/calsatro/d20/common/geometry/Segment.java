/*
 * Joins two knots as an edge with a cached unit normal, an opaque or transparent edge type and an
 * on flag, and answers geometric queries about it. pokeSegment sets both knots, tells each knot it
 * now belongs to a segment, and then computes the normal. The other knot setters and translateBy
 * leave the normal as it was, and only calcNormal rewrites it. intersectAt relies on intersect
 * storing its crossing parameters in intersectT and intersectU.
 */
package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class Segment implements Serializable {

	private transient Point2D.Double midPoint = new Point2D.Double();
	private transient Point2D.Double normal = new Point2D.Double();
	private transient boolean segmentOn = false;

	private enum EdgeType {
		TRANSPARENT, OPAQUE
	}

	private Knot startKnot = null;
	private Knot endKnot = null;

	/**
	 * Written only by intersect when the lines are not parallel. intersectT runs along the
	 * argument segment and intersectU along this one.
	 */
	private transient double intersectT = 0;
	private transient double intersectU = 0;

	public transient int type = -1;

	private EdgeType edgeType = EdgeType.OPAQUE;

	public Segment() {
	}

	/**
	 * The transient scratch points would be null after deserialization, so they are recreated
	 * here. The normal comes back as (0,0) until calcNormal runs.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		midPoint = new Point2D.Double();
		normal = new Point2D.Double();
	}

	public void markSegmentActive(boolean makeActive) {
		startKnot.makeAsPartOfSegment(makeActive);
		endKnot.makeAsPartOfSegment(makeActive);
	}

	public boolean isSegmentActive() {
		return startKnot.isPartOfSegment() && endKnot.isPartOfSegment();
	}

	public void pokeSegment(Knot start, Knot end) {
		startKnot = start;
		endKnot = end;
		startKnot.segmentAssociated();
		endKnot.segmentAssociated();
		calcNormal();
	}

	public void pokeStartKnot(Knot start) {
		startKnot = start;
		startKnot.segmentAssociated();
	}

	public void pokeEndKnot(Knot end) {
		endKnot = end;
		endKnot.segmentAssociated();
	}

	/**
	 * Only notifies the given knots. startKnot and endKnot stay set; maskAsEmpty clears them.
	 */
	public void disAssociate(Knot start, Knot end) {
		start.segmentDisAssociated();
		end.segmentDisAssociated();

	}

	/**
	 * Rotating both endpoints 90 degrees about the origin and normalizing their difference gives
	 * the segment direction turned counter clockwise. For example, (0,0) to (2,0) gives about
	 * (0,1). Equal endpoints give 0/0, so both components become NaN.
	 */
	public void calcNormal() {

		Point2D.Double z1 = new Point2D.Double();
		Point2D.Double z2 = new Point2D.Double();

		double radians = Math.toRadians(90);

		MathUtilities.rotatePoint(radians, startKnot.getPoint(), z1);
		MathUtilities.rotatePoint(radians, endKnot.getPoint(), z2);

		MathUtilities.normalizedVector(z1, z2, normal);

	}

	public void reset() {
		segmentOn = false;
	}

	public boolean isOpaque() {
		return (edgeType == EdgeType.OPAQUE);
	}

	public void setOpaque() {
		edgeType = EdgeType.OPAQUE;
	}

	public EdgeType getEdgeType() {
		return edgeType;
	}

	public void setEdgeType(EdgeType edgeType) {
		this.edgeType = edgeType;
	}

	public void setTransparent() {
		this.edgeType = EdgeType.TRANSPARENT;
	}

	public void toggleOpaque() {
		if (isOpaque()) {
			setTransparent();
		} else {
			setOpaque();
		}
	}

	public boolean isSegmentOn() {
		return segmentOn;
	}

	/**
	 * True only when both knots are null, so a segment given just one knot through pokeStartKnot
	 * is not empty.
	 */
	public boolean isEmpty() {
		return (startKnot == null && endKnot == null);
	}

	public boolean isAssociatedWith(int id) {
		return (startKnot.getId() == id || endKnot.getId() == id);
	}

	public void maskAsEmpty() {
		startKnot = null;
		endKnot = null;
	}

	public void pokeSegmentOn(boolean b) {
		this.segmentOn = b;
	}

	public Knot getSegStart() {
		return startKnot;
	}

	public void setSegStart(Knot start) {
		startKnot = start;
	}

	public Knot getSegEnd() {
		return endKnot;
	}

	public void setSegEnd(Knot end) {
		endKnot = end;
	}

	public Point2D.Double peekStartPoint() {
		return startKnot.getPoint();
	}

	public Point2D.Double peekEndPoint() {
		return endKnot.getPoint();
	}

	/**
	 * Overwrites and returns the same instance on each call, so a caller must copy the point to
	 * keep it.
	 */
	public Point2D.Double peekMidPoint() {
		midPoint.setLocation((startKnot.X() + endKnot.X()) / 2, (startKnot.Y() + endKnot.Y()) / 2);
		return midPoint;
	}

	public Point2D.Double peekNormal() {
		return normal;
	}

	public double computeLength() {
		return MathUtilities.computelength(endKnot.X() - startKnot.X(), endKnot.Y() - startKnot.Y());
	}

	/**
	 * Projects o onto start to end, clamped to the ends, and measures from o. With (0,0) to (4,0),
	 * o=(2,3) gives 3 and o=(6,1) clamps to (4,0), giving sqrt(5).
	 */
	public double distanceFrom(Point2D.Double o) {
		Point2D.Double p1 = startKnot.getPoint();
		Point2D.Double p2 = endKnot.getPoint();

		return MathUtilities.distanceToSegment(p1, p2, o);
	}

	/**
	 * These are overloads, not overrides of equals(Object), so hash-based collections will not use
	 * them.
	 */
	public boolean equals(Segment other) {
		return other.getSegStart().equals(startKnot) && other.getSegEnd().equals(endKnot);
	}

	public boolean equals(Point2D a, Point2D b) {
		return startKnot.equals(a) && endKnot.equals(b);
	}

	public boolean intersect(Segment seg) {
		return intersect(seg.peekStartPoint(), seg.peekEndPoint());
	}

	// A property of the intersect call is that it sets the member variables intersectT and intersectU
	public Point2D intersectAt(Point2D p2, Point2D p3) {
		Point2D result = new Point2D.Double(0, 0);
		// A miss returns the new point still at (0,0).
		if (intersect(p2, p3)) {
			result.setLocation(p2.getX() + intersectT * (p3.getX() - p2.getX()), p2.getY() + intersectT * (p3.getY() - p2.getY()));
		}
		return result;

	}

	/**
	 * Example: this segment (0,0)-(2,2) and argument (0,2)-(2,0) give numerator_a 4, numerator_b 4
	 * and denominator 8, so T and U are both 0.5 and the hit is (1,1). Endpoints count as hits.
	 */
	public boolean intersect(Point2D p2, Point2D p3) {
		Point2D p0, p1;
		p0 = startKnot.getPoint();
		p1 = endKnot.getPoint();

		// Store the values for fast access and easy equations-to-code conversion

		double x0 = p0.getX();
		double x1 = p1.getX();
		double x2 = p2.getX();
		double x3 = p3.getX();

		double y0 = p0.getY();
		double y1 = p1.getY();
		double y2 = p2.getY();
		double y3 = p3.getY();

		double numerator_a = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
		double numerator_b = (x3 - x2) * (y2 - y0) - (y3 - y2) * (x2 - x0);
		double denominator = (y1 - y0) * (x3 - x2) - (x1 - x0) * (y3 - y2);

		boolean result = false;
		// Parallel or coincident lines (zero denominator) are reported as not intersecting.
		if (denominator != 0) {
			intersectT = numerator_a / denominator;
			intersectU = numerator_b / denominator;
			if (0.0 <= intersectT && intersectT <= 1.0 && 0.0 <= intersectU && intersectU <= 1.0) {
				result = true;
			}
		}
		return result;

	}

	/**
	 * Moving both ends by the same offset leaves end minus start unchanged, so the cached normal
	 * still holds.
	 */
	public void translateBy(Point2D p) {
		Point2D start = startKnot.getPoint();
		start.setLocation(start.getX() + p.getX(), start.getY() + p.getY());

		Point2D end = endKnot.getPoint();
		end.setLocation(end.getX() + p.getX(), end.getY() + p.getY());
	}

	@Override
	public String toString() {
		String type = "Transparent";
		if (isOpaque())
			type = "Opaque";
		return "{" + startKnot + "," + endKnot + "} N: " + normal + " Type: " + type;
	}

}
