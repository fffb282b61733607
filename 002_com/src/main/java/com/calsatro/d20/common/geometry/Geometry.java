/*
 * Static factory for knot-based Polygon shapes, plus a Bresenham line rasterizer over a short
 * matrix. Each factory takes a new Polygon.instance(), calls translateTo with the given point, and
 * adds knots as local offsets, passing the provider to every addKnot. It then calls close,
 * calcNormals and calcBounds in that order. The half-circle and hexagon builders reuse the general
 * arc builder with fixed facet counts or spans. The private constructor keeps the class from being
 * instantiated.
 */
package com.calsatro.d20.common.geometry;

public class Geometry {
	private Geometry() {
	}

	/**
	 * Knot k, for k = 1..facets, sits at angle angleStep * k with x = r sin and y = r cos, so
	 * angle 0 points along +y and angles grow toward +x. The last knot lands exactly on `degrees`
	 * and angle 0 itself gets no knot. For example, facets 4 over 360 gives (r,0), (0,-r), (-r,0),
	 * (0,r), up to rounding. With facets 0 the loop adds no knots.
	 */
	public static Polygon createCircle(final float xCenter, final float yCenter,
			final float radius, final int facets, final double degrees,
			Knot.Provider provider) {
		final Polygon poly = Polygon.instance();
		poly.translateTo(xCenter, yCenter);

		double angleStep = degrees / (double) facets;

		for (int knot = 1; knot <= facets; knot++) {
			double angle = angleStep * knot;
			double rangle = Math.toRadians(angle);
			final double xPoint = radius * Math.sin(rangle);
			final double yPoint = radius * Math.cos(rangle);
			poly.addKnot(xPoint, yPoint, provider);
		}
		poly.close();
		poly.calcNormals();
		poly.calcBounds();

		return poly;
	}

	public static Polygon createCircle(final float xCenter, final float yCenter,
			final float radius, final int facets, Knot.Provider provider) {
		return createCircle(xCenter, yCenter, radius, facets, 360.d, provider);
	}

	public static Polygon createHalfCircle(final float x, final float y,
			final float radius, final int facets, Knot.Provider provider) {
		// Uses one extra facet over 180 degrees. For example, facets 3 gives four knots at 45, 90,
		// 135 and 180 degrees.
		return createCircle(x, y, radius, facets + 1, 180d, provider);
	}

	public static Polygon createHexagon(final float xCenter,
			final float yCenter, final float radius, Knot.Provider provider) {
		// Six knots at 60-degree steps, from 60 to 360 degrees; the last one is at (0, radius).
		return createCircle(xCenter, yCenter, radius, 6, provider);
	}

	public static Polygon createTriangle(final double xCenter,
			final double yCenter, final float size, Knot.Provider provider) {
		final Polygon poly = Polygon.instance();
		poly.translateTo(xCenter, yCenter);

		// Knots are (0,size), (size,size) and (size/2, size*sin 180 degrees). That sine is about 0
		// in double, so the apex sits near y = 0 and the base at y = size.
		poly.addKnot(0.d, size, provider);
		poly.addKnot(size, size, provider);
		poly.addKnot(size / 2.f, size * Math.sin(Math.toRadians(180.d)),
				provider);

		poly.close();
		poly.calcNormals();
		poly.calcBounds();

		return poly;
	}

	public static Polygon createSquare(final double xCenter,
			final double yCenter, final float size, Knot.Provider provider) {
		final Polygon poly = Polygon.instance();
		poly.translateTo(xCenter, yCenter);

		// The square runs from 0 to size on both axes in local offsets, so it is not centred on
		// the local origin.
		poly.addKnot(0.d, 0.d, provider);
		poly.addKnot(0.d, size, provider);
		poly.addKnot(size, size, provider);
		poly.addKnot(size, 0.d, provider);

		poly.close();
		poly.calcNormals();
		poly.calcBounds();

		return poly;
	}

	public static Polygon createUShape(final double xCenter,
			final double yCenter, final float size, Knot.Provider provider) {
		final Polygon poly = Polygon.instance();
		poly.translateTo(xCenter, yCenter);

		// Outer square first, then back along y = 0 to cut a notch between x = .25s and .75s that
		// is .75s deep. With size 8, the notch spans x 2..6 up to y 6.
		poly.addKnot(0.d, 0.d, provider);
		poly.addKnot(0.d, size, provider);
		poly.addKnot(size, size, provider);
		poly.addKnot(size, 0.d, provider);
		poly.addKnot(size * .75d, 0.d, provider);
		poly.addKnot(size * .75d, size * .75d, provider);
		poly.addKnot(size * .25d, size * .75d, provider);
		poly.addKnot(size * .25d, 0.d, provider);
		poly.close();
		poly.calcNormals();
		poly.calcBounds();

		return poly;
	}

	public static Polygon createOShape(final double xCenter,
			final double yCenter, final float size, Knot.Provider provider) {
		final Polygon poly = Polygon.instance();
		poly.translateTo(xCenter, yCenter);

		// Follows the U outline to (.25s,.75s), then goes to (.25s,.25s) and (.75s,.25s) and back
		// down to (.75s,0). This encloses the inner square from .25s to .75s, and the line x =
		// .75s below .25s is walked in both directions.
		poly.addKnot(0.d, 0.d, provider);
		poly.addKnot(0.d, size, provider);
		poly.addKnot(size, size, provider);
		poly.addKnot(size, 0.d, provider);
		poly.addKnot(size * .75d, 0.d, provider);
		poly.addKnot(size * .75d, size * .75d, provider);
		poly.addKnot(size * .25d, size * .75d, provider);
		poly.addKnot(size * .25d, size * .25d, provider);
		poly.addKnot(size * .75d, size * .25d, provider);
		poly.addKnot(size * .75d, 0.d, provider);
		poly.close();
		poly.calcNormals();
		poly.calcBounds();

		return poly;

	}

	public static Polygon createAngle(final double xCenter,
			final double yCenter, final float size, Knot.Provider provider) {
		final Polygon poly = Polygon.instance();
		poly.translateTo(xCenter, yCenter);

		// L shape: a vertical arm x in [0,.33s] of full height and a horizontal arm y in [0,.33s]
		// of full width.
		poly.addKnot(0.d, 0.d, provider);
		poly.addKnot(0.d, size, provider);
		poly.addKnot(size * .33d, size, provider);
		poly.addKnot(size * .33d, size * .33d, provider);
		poly.addKnot(size, size * .33d, provider);
		poly.addKnot(size, 0.d, provider);
		poly.close();
		poly.calcNormals();
		poly.calcBounds();

		return poly;

	}

	public static Polygon createTee(final double xCenter,
			final double yCenter, final float size, Knot.Provider provider) {
		final Polygon poly = Polygon.instance();
		poly.translateTo(xCenter, yCenter);

		// A bar y in [0,.33s] across the full width, with a stem x in [.33s,.66s] rising to y = s.
		poly.addKnot(0.d, 0.d, provider);
		poly.addKnot(0.d, size * .33d, provider);
		poly.addKnot(size * .33d, size * .33d, provider);
		poly.addKnot(size * .33d, size, provider);
		poly.addKnot(size * .66d, size, provider);
		poly.addKnot(size * .66d, size * .33d, provider);
		poly.addKnot(size, size * .33d, provider);
		poly.addKnot(size, 0.d, provider);
		poly.close();
		poly.calcNormals();
		poly.calcBounds();

		return poly;

	}

	public static Polygon createCross(final float centerX, final float centerY,
			final float size, Knot.Provider provider) {
		final Polygon poly = Polygon.instance();
		poly.translateTo(centerX, centerY);

		// A plus sign on a 3 by 3 grid of size-wide cells, so it spans 0..3*size rather than
		// 0..size. Size 10 gives arms 10 wide and an overall extent of 30 by 30.
		poly.addKnot(size, 0.d, provider);
		poly.addKnot(size, size, provider);
		poly.addKnot(0.d, size, provider);
		poly.addKnot(0.d, 2.d * size, provider);
		poly.addKnot(size, 2.d * size, provider);
		poly.addKnot(size, 3.d * size, provider);
		poly.addKnot(2.d * size, 3.d * size, provider);
		poly.addKnot(2.d * size, 2.d * size, provider);
		poly.addKnot(3.d * size, 2.d * size, provider);
		poly.addKnot(3.d * size, size, provider);
		poly.addKnot(2.d * size, size, provider);
		poly.addKnot(2.d * size, 0.d, provider);

		poly.close();
		poly.calcNormals();
		poly.calcBounds();

		return poly;
	}

	// Bresenham line rasterization into the matrix
	public static void drawLine(short[][] matrix, final short index, int xStart,
			int yStart, int xEnd, int yEnd) {
		// Writes index into matrix[x][y] (x first) for every cell from start to end, both ends
		// included. Every visited cell lies inside the endpoints' bounding box, so in-range
		// endpoints keep all writes in range. An out-of-range endpoint throws
		// ArrayIndexOutOfBoundsException.
		int x = xStart;
		int y = yStart;

		int xerr = 0;
		int yerr = 0;

		int delt_x = 0;
		int delt_y = 0;

		int change_x = 0;

		int change_y = 0;

		// Converts the deltas to absolute values and keeps each sign as a unit step of +1 or -1.
		delt_x = xEnd - xStart;
		delt_y = yEnd - yStart;
		if (delt_x >= 0) {
			change_x = 1;
		}
		else {
			change_x = -1;
			delt_x = -delt_x;
		}
		if (delt_y >= 0) {
			change_y = 1;
		}
		else {
			change_y = -1;
			delt_y = -delt_y;
		}
		// When |dy| equals |dx| the line takes this x-major branch. Here x advances one cell per
		// pass, and the error grows by 2*dy. Once the error exceeds dx, y steps and the error
		// drops by 2*dx. For (0,0) to (4,2) this gives (0,0), (1,0), (2,1), (3,1), (4,2).
		if (delt_y <= delt_x) {
			int temp = delt_y * 2;
			do {
				matrix[x][y] = index;
				// The loop stops on x alone: in this branch x reaches xEnd only after y has made
				// all its steps.
				if (x == xEnd) {
					return;
				}
				x += change_x;
				xerr += temp;
				if (xerr > delt_x) {
					xerr -= delt_x * 2;
					y += change_y;
				}
			}
			while (true);
		}
		else {
			// The y-major mirror of the branch above: y advances every pass and x steps when the
			// error passes dy.
			int temp = delt_x * 2;
			do {
				matrix[x][y] = index;
				if (y == yEnd) {
					break;
				}
				y += change_y;
				yerr += temp;
				if (yerr > delt_y) {
					yerr -= delt_y * 2;
					x += change_x;
				}
			}
			while (true);
		}
	}
}
