package com.calsatro.d20.common.geometry;

import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

public class MathUtilities {

	/**
	 * Shared scratch vectors, overwritten by computeAngleWithPoints, calcNormal, calcNormal2,
	 * whichSideOfSegment, segmentIntersectsCircle and signedArea. A value read from them holds
	 * only until the next such call from any caller.
	 */
	public final static Point2D.Double pA = new Point2D.Double();
	public final static Point2D.Double pB = new Point2D.Double();
	public final static Point2D.Double pC = new Point2D.Double();
	public final static Point2D.Double pD = new Point2D.Double();

	/**
	 * isZero uses a strict less-than against this tolerance, so a difference of exactly EPSILON is
	 * not zero.
	 */
	public final static double EPSILON = 0.00001;

	private static final Rectangle2D scratchBounds = new Rectangle2D.Double();

	public static boolean isZero(double dif){
		return Math.abs(dif) < EPSILON;
	}

	public static boolean areEqual(double a, double b){
		double dif = a-b;
		return isZero(dif);
	}

	public static boolean areEqual(Point2D.Double test0, Point2D.Double test1){
		return isZero(test0.x-test1.x) && isZero(test0.y-test1.y);
	}


	// Public utility methods:

	public static double computeAngleWithPoints(Point2D Q, Point2D P1, Point2D P2) {

		// Create vectors from point Q to points P1 and P2

		pA.setLocation(P1.getX() - Q.getX(), P1.getY() - Q.getY());
		pB.setLocation(P2.getX() - Q.getX(), P2.getY() - Q.getY());

		return computeAngle(pA, pB);

	}

	/**
	 * Unsigned angle in 0..pi. A zero-length vector gives pi/2. Rounding can push the cosine
	 * outside [-1,1], so it is clamped back into that range before acos.
	 */
	public static double computeAngle(Point2D q, Point2D p) {

		double dotProduct = computeDotProduct(q, p);
		double divisor = computelength(q) * computelength(p);
		double angle;
		if (divisor != 0.0) {
			angle = Math.acos(Math.max(-1.0, Math.min(1.0, dotProduct / divisor)));
		} else {
			angle = Math.acos(0.0);
		}
		if (Double.isNaN(angle)) {
			return 0.0;
		}
		return angle;

	}

	public static double computeDotProduct(Point2D q, Point2D P2) {
		return (q.getX() * P2.getX() + q.getY() * P2.getY());
	}

	public static double computelength(Point2D p) {
		return (Math.sqrt(p.getX() * p.getX() + p.getY() * p.getY()));
	}

	public static double computelength(double px, double py) {
		return (Math.sqrt(px * px + py * py));
	}

	public static double computelengthSq(Point2D p) {
		return (p.getX() * p.getX() + p.getY() * p.getY());
	}

	public static Point2D createNormalizedVector(Point2D p1, Point2D p2) {
		// A zero-length input divides 0 by 0, giving NaN components; normalizeVector and
		// normalizedVector behave the same.
		Point2D p = new Point2D.Double(p2.getX() - p1.getX(), p2.getY() - p1.getY());
		double d = computelength(p);
		p.setLocation(p.getX() / d, p.getY() / d);
		return p;

	}

	public static void normalizeVector(Point2D p) {
		double d = computelength(p);
		p.setLocation(p.getX() / d, p.getY() / d);
	}

	public static void normalizedVector(Point2D p1, Point2D p2, Point2D p) {
		p.setLocation(p2.getX() - p1.getX(), p2.getY() - p1.getY());
		double d = computelength(p);
		p.setLocation(p.getX() / d, p.getY() / d);
	}

	/**
	 * Rotating both points by 90 degrees about the origin rotates their difference too. The result
	 * is the unit direction p1->p2 turned 90 degrees counter-clockwise: (0,0)->(1,0) gives (0,1).
	 */
	public static void calcNormal(Point2D p1, Point2D p2, Point2D p) {
		rotatePoint(Math.toRadians(90), p1, pA);
		rotatePoint(Math.toRadians(90), p2, pB);
		normalizedVector(pA, pB, p);

	}
	/**
	 * Same normal as calcNormal, using (x,y) -> (-y,x) directly instead of trigonometry.
	 */
	public static void calcNormal2(Point2D.Double p1, Point2D.Double p2, Point2D.Double p) {
		pA.setLocation(-p1.y, p1.x);
		pB.setLocation(-p2.y, p2.x);
		normalizedVector(pA, pB, p);

	}
	
	public static void findMidPointOfSegment(Point2D.Double p1, Point2D.Double p2, Point2D.Double mid){
		mid.setLocation((p2.getX()+p1.getX())/2, (p2.getY()+p1.getY())/2); 
	}
	
	/**
	 * uses a radians measure to rotate a pair of points
	 * of a line segment counter clockwise about the origin
	 * ie: 0,0 coordinate.
	 */
	public  static void rotateLine(double theta, Point2D p1Source, Point2D p2Source, Point2D p1Target, Point2D p2Target)	{
		
		rotatePoint(theta, p1Source, p1Target);
		rotatePoint(theta, p2Source, p2Target);
		
	}
	
	/**
	 * rotate a point about origin.  
	 */
	public static void rotatePoint(double theta, Point2D pSource, Point2D pTarget)	{
		// Both coordinates are computed before setLocation, so pSource and pTarget may be the same
		// object.
		Double cosT = Math.cos(theta);
		Double sinT = Math.sin(theta);
		
		pTarget.setLocation(((pSource.getX() * cosT) - (pSource.getY() * sinT)),
							((pSource.getX() * sinT) + (pSource.getY() * cosT)));
	}

	public static double distanceBetweenTwoPoints(Point2D P1, Point2D P2) {
		double dx = P1.getX() - P2.getX();
		double dy = P1.getY() - P2.getY();
		// The result carries only float precision.
		return (float) Math.sqrt(((dx * dx) + (dy * dy)));
	}

	public static double whichSideOfLineSegment(Segment segment, Point2D lookMePoint) {

		Knot start_pt = segment.getSegStart();
		Knot end_pt = segment.getSegEnd();
		double result = whichSideOfLine(start_pt.getPoint(), end_pt.getPoint(), lookMePoint);

		return result;

	}

	/**
	 * Sign of the cross product of (line2 - line1) and (lookMePoint - line1), compared exactly
	 * with no EPSILON. Example: line (0,0)->(1,0) and point (0,1) give 1.
	 */
	public static int whichSideOfLine(Point2D line1, Point2D line2, Point2D lookMePoint) {

		double side = (lookMePoint.getY() - line1.getY()) * (line2.getX() - line1.getX()) - (lookMePoint.getX() - line1.getX()) * (line2.getY() - line1.getY());

		if (side < 0) {
			return -1;
		}
		if (side > 0) {
			return 1;
		}

		return 0;
	}

	/**
	 * Returns -2 when lookMe lies outside the strip bounded by the normal lines through the two
	 * ends, otherwise -1, 0 or 1 as whichSideOfLine does. Relies on the segment's stored normal
	 * being current.
	 */
	public static int whichSideOfSegment(Segment segment, Point2D lookMe) {

		Point2D normal = segment.peekNormal();

		Point2D p1 = segment.peekStartPoint();
		Point2D p2 = segment.peekEndPoint();

		// Only builds a second point on the normal line; any nonzero length gives the same side
		// result.
		double multiplier = 10;

		pB.setLocation(p1.getX() + (multiplier * normal.getX()), p1.getY() + (multiplier * normal.getY()));
		// check against the normal line of start point
		int side_p1 = whichSideOfLine(p1, pB, lookMe);

		pB.setLocation(p2.getX() + (multiplier * normal.getX()), p2.getY() + (multiplier * normal.getY()));
		// check against the normal line of end point
		int side_p2 = whichSideOfLine(p2, pB, lookMe);

		// if the point lies on the backside of either points normal, it is not part of the segments side
		if (side_p1 == 1 || side_p2 == -1) {
			return -2;
		}

		// proceed to determine which side of the segment line your look me lies on

		double side = (lookMe.getY() - p1.getY()) * (p2.getX() - p1.getX()) - (lookMe.getX() - p1.getX()) * (p2.getY() - p1.getY());

		if (side < 0) {
			return -1;
		}
		if (side > 0) {
			return 1;
		}

		return 0;

	}

	/**
	 * Returns 1 when the segments meet, 0 when the lines cross outside a segment, 2 when parallel
	 * and collinear, 3 when parallel and apart. Parallelism is an exact zero test.
	 */
	public static int lineIntersectsLine(Point2D p1, Point2D p2, Point2D p3, Point2D p4) {

		int result = 0;

		// Store the values for fast access and easy
		// equations-to-code conversion

		double p1_x = p1.getX();
		double p1_y = p1.getY();
		double p2_x = p2.getX();
		double p2_y = p2.getY();
		double p3_x = p3.getX();
		double p3_y = p3.getY();
		double p4_x = p4.getX();
		double p4_y = p4.getY();

		double d = (p2_y - p1_y) * (p4_x - p3_x) - (p2_x - p1_x) * (p4_y - p3_y);
		double n_a = (p2_x - p1_x) * (p3_y - p1_y) - (p2_y - p1_y) * (p3_x - p1_x);
		double n_b = (p4_x - p3_x) * (p3_y - p1_y) - (p4_y - p3_y) * (p3_x - p1_x);

		if (d != 0) {
			// Denominator is not zero, so the lines cross.  Need to check whether the intersection is within the segment.

			double ua = n_a / d;
			double ub = n_b / d;
			if (0.0 <= ua && ua <= 1.0 && 0.0 <= ub && ub <= 1.0) {
				result = 1;
			} 
		} else // Lines do not cross. (Although they might lie on top of each other.)
		if (n_a != 0 && n_b != 0) {
			result = 3;
		} else {
			result = 2;
		}

		return result;

	}

	/**
	 * Tests the infinite line through p0 and p1, since t is not clamped; segmentIntersectsCircle
	 * is the clamped form.
	 */
	public static boolean lineIntersectsCircle(Point2D p0, Point2D p1, Point2D c, double r) {
		boolean result = false;

		Point2D d, f, projection_d, closest;
		double projection_length_sq;

		//---[ Step 1. ]---------------------------------------------------------------------------------------------------------------------

		// Get a segment's direction vector.

		// We don't have to normalize it.
		d = new Point2D.Double(p1.getX() - p0.getX(), p1.getY() - p0.getY());

		//---[ Step 2. ]---------------------------------------------------------------------------------------------------------------------

		// Compute how much of 'd' is in the direction of 'p'oint.

		f = new Point2D.Double(c.getX() - p0.getX(), c.getY() - p0.getY());

		double t = computeDotProduct(d, f) / computelengthSq(d);

		//---[ Step 3. ]---------------------------------------------------------------------------------------------------------------------

		// The projection of 'p' on the line is calculated from the weight 't' above and the vector 'd'.

		projection_d = new Point2D.Double(d.getX() * t, d.getY() * t);

		//---[ Step 4. ]---------------------------------------------------------------------------------------------------------------------

		// The closest point on the line to the circle center.

		closest = new Point2D.Double(p0.getX() + projection_d.getX(), p0.getY() + projection_d.getY());

		//---[ Step 5. ]---------------------------------------------------------------------------------------------------------------------

		// Compare the squared distance from the closest point to the center against the squared radius.

		Point2D to_z = new Point2D.Double();

		to_z.setLocation(closest.getX() - c.getX(), closest.getY() - c.getY());

		double dist_to_z = computelengthSq(to_z);

		if (dist_to_z > (r * r)) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	public static GeneralPath createCircle(double radius, double angleStep) {
		return createCircleCenteredOn(0, 0, radius, angleStep);
	}

	/**
	 * angleStep is in degrees and must be positive, or the loop never ends. Example: 90 gives
	 * vertices at 0, 90, 180 and 270, and closePath adds the edge back to the start.
	 */
	public static GeneralPath createCircleCenteredOn(double centerX, double centerY, double radius, double angleStep) {
		GeneralPath result = new GeneralPath();
		result.moveTo(centerX + radius, centerY);
		for (double angDeg = angleStep; angDeg < 360; angDeg += angleStep) {
			double xn = centerX + Math.cos(Math.toRadians(angDeg)) * radius;
			double yn = centerY + Math.sin(Math.toRadians(angDeg)) * radius;

			result.lineTo(xn, yn);
		}

		result.closePath();
		return result;
	}

	/**
	 * The first two arguments are the segment ends and the third is the point measured, matching
	 * how segmentIntersectProjection uses them.
	 */
	public static double distanceToSegment(Point2D p, Point2D a, Point2D b) {
		Point2D.Double z = segmentIntersectProjection(p, a, b);
		return z.distance(b);
	}

	/**
	 * Projects p3 onto segment p1-p2, clamped to its ends. Example: p1 (0,0), p2 (2,0), p3 (3,1)
	 * gives u 1.5, clamped to 1, so (2,0). If p1 equals p2, u is 0/0 = NaN, which passes both
	 * clamps and yields NaN coordinates.
	 */
	public static Point2D.Double segmentIntersectProjection(Point2D p1, Point2D p2, Point2D p3) {

		Point2D p2_p1 = new Point2D.Double(p2.getX() - p1.getX(), p2.getY() - p1.getY());
		Point2D p3_p1 = new Point2D.Double(p3.getX() - p1.getX(), p3.getY() - p1.getY());

		double u = computeDotProduct(p3_p1, p2_p1) / computeDotProduct(p2_p1, p2_p1);

		if (u < 0) {
			u = 0;
		}
		if (u > 1) {
			u = 1;
		}

		double x = p1.getX() + u * p2_p1.getX();
		double y = p1.getY() + u * p2_p1.getY();
		Point2D.Double doubleResult = new Point2D.Double(x, y);

		return doubleResult;

	}

	public static Point2D segmentIntersectProjection2(final Point2D a, final Point2D b, final Point2D c) {
		final double dx = b.getX() - a.getX();
		final double dy = b.getY() - a.getY();

		if (dx == 0 && dy == 0) {
			throw new IllegalArgumentException("p1 and p2 cannot be the same point");
		}

		final double t = ((c.getX() - a.getX()) * dx + (c.getY() - a.getY()) * dy) / (dx * dx + dy * dy);

		Point2D result;
		if (t < 0) {
			// When clamped, the caller's own a or b instance is returned, so mutating the result
			// mutates that input.
			result = a;
		} else if (t > 1) {
			result = b;
		} else {
			result = new Point2D.Double(a.getX() + t * dx, a.getY() + t * dy);
		}

		return result;
	}

	public static boolean segmentIntersectsCircle(Point2D.Double a, Point2D.Double b, Point2D.Double c, double radius) {
		double t = 0;

		pA.setLocation(b.x - a.x, b.y - a.y);
		pB.setLocation(c.x - a.x, c.y - a.y);
		t = computeDotProduct(pB, pA) / computeDotProduct(pA, pA);

		final double EPSILON = 0.00001;
		// Same value as the class EPSILON; a t just above zero snaps to the start point.
		if (t < EPSILON) {
			t = 0;
		}

		if (t > 1) {
			t = 1;
		}

		pC.setLocation(a.x + t * pA.x, a.y + t * pA.y);
		pD.setLocation(c.x - pC.x, c.y - pC.y);
		double dist = computeDotProduct(pD, pD);

		// Check against the squared radius instead of the non-squared distance.
		// This avoids a square root.
		return dist <= radius * radius;

	}

	/**
	 * z is written only when Line2D reports the segments touching and is otherwise left unchanged.
	 * Determinant form: (0,0)-(2,2) with (0,2)-(2,0) gives denominator -8 and z (1,1).
	 */
	public static boolean lineLineIntersection(Line2D line1, Line2D line2, Point2D z) {

		if (!line1.intersectsLine(line2)) {
			return false;
		}

		double x1, x2, y1, y2, x3, x4, y3, y4;

		x1 = line1.getX1();
		y1 = line1.getY1();
		x2 = line1.getX2();
		y2 = line1.getY2();
		x3 = line2.getX1();
		y3 = line2.getY1();
		x4 = line2.getX2();
		y4 = line2.getY2();

		z.setLocation(det(det(x1, y1, x2, y2), x1 - x2, det(x3, y3, x4, y4), x3 - x4) / det(x1 - x2, y1 - y2, x3 - x4, y3 - y4), det(det(x1, y1, x2, y2), y1 - y2, det(x3, y3, x4, y4), y3 - y4) / det(x1 - x2, y1 - y2, x3 - x4, y3 - y4));

		return true;

	}

	public static boolean lineLineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, Point2D.Double z) {

		if (!Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4)) {
			return false;
		}

		z.setLocation(det(det(x1, y1, x2, y2), x1 - x2, det(x3, y3, x4, y4), x3 - x4) / det(x1 - x2, y1 - y2, x3 - x4, y3 - y4), det(det(x1, y1, x2, y2), y1 - y2, det(x3, y3, x4, y4), y3 - y4) / det(x1 - x2, y1 - y2, x3 - x4, y3 - y4));

		return true;

	}

	/**
	 * Determinant of the 2x2 matrix [a b; c d].
	 */
	static double det(double a, double b, double c, double d) {
		return a * d - b * c;
	}

	/**
	 * Zero area counts as CCW; isCW is its exact complement.
	 */
	public static boolean isCCW(Polygon polygon) {
		double area = signedArea(polygon);
		
		return (area<=0);
	
	}
	
	public static boolean isCW(Polygon polygon) {
		double area = signedArea(polygon);
		
		return (area>0);
		
	}

	/**
	 * Shoelace sum over a fan from the first knot. The list must hold Knot elements and not be
	 * empty; fewer than three knots give 0. Example: (0,0),(1,0),(1,1),(0,1) sums 1 + 1, returning
	 * 1, so isCW is true.
	 */
	public static double signedArea(Polygon polygon) {

		LinkedList list = polygon.getKnots();

		double area = 0.0;
		int size = list.size();

		Knot firstKnot = (Knot) list.get(0);
		Point2D.Double first = firstKnot.getPoint();

		// Sum the signed areas of the triangle fan rooted at the first knot
		for (int i = 1; i < size - 1; i++) {
			Knot k = (Knot) list.get(i);
			Point2D.Double p1 = k.getPoint();

			k = (Knot) list.get(i + 1);
			Point2D.Double p2 = k.getPoint();

			pA.setLocation(p1.x - first.x, p1.y - first.y);
			pB.setLocation(p2.x - first.x, p2.y - first.y);

			area = area + (pA.x * pB.y - pA.y * pB.x);
		}

		return 0.5 * area;
	}

}
