/*
 * Builds closed polygon outlines from knots placed relative to a point, and rasterizes integer
 * lines into a short grid. Each polygon factory gets a fresh instance, moves it to (x, y), adds
 * knots in outline order with the given provider, then calls close, calcNormals and calcBounds, in
 * that order, before returning it. drawLine stands apart and writes one value into every cell its
 * line covers.
 */
package com.calsatro.d20.common.geometry;

import com.calsatro.d20.common.geometry.Knot.Provider;

public class Geometry {
	private Geometry() {
		// Prevent instantiation
	}

	/**
	 * Knots go at angles i * arcRange / segmentCount for i = 1..segmentCount, so the first sits
	 * one step past zero and the last at arcRange. For 6 segments over 360 degrees the angles are
	 * 60, 120, ..., 360, ending at (0, scale). sin drives x and cos drives y, so angle zero points
	 * along +y. A segmentCount of zero adds no knots.
	 */
	public static Polygon createCircle(float x, float y, float scale, int segmentCount, double arcRange, Provider provider) {
		Polygon p = Polygon.instance();
		p.translateTo(x, y);

		double increment = arcRange / segmentCount;
		double ang;

		for (int i = 1; i <= segmentCount; i++) {
			ang = Math.toRadians(i * increment);
			p.addKnot(scale * Math.sin(ang), scale * Math.cos(ang), provider);
		}

		p.close();
		p.calcNormals();
		p.calcBounds();

		return p;
	}

	public static Polygon createCircle(float x, float y, float scale, int segmentCount, Provider provider) {
		return createCircle(x, y, scale, segmentCount, 360.0d, provider);
	}

	/**
	 * One extra segment is passed on: segmentCount 3 becomes 4 steps of 45 degrees, with knots at
	 * 45, 90, 135 and 180, the last at (0, -scale).
	 */
	public static Polygon createHalfCircle(float x, float y, float scale, int segmentCount, Provider provider) {
		return createCircle(x, y, scale, segmentCount + 1, 180d, provider);
	}

	public static Polygon createHexagon(float x, float y, float scale, Provider provider) {
		return createCircle(x, y, scale, 6, provider);
	}

	public static Polygon createTriangle(double x, double y, float scale, Provider provider) {
		Polygon p = Polygon.instance();
		p.translateTo(x, y);

		p.addKnot(0, scale, provider);
		p.addKnot(scale, scale, provider);
		// sin of 180 degrees in double arithmetic is only close to zero, so the apex sits near y =
		// 0 while the base lies at y = scale.
		p.addKnot(scale / 2.0f, scale * Math.sin(Math.toRadians(180.0d)), provider);

		p.close();
		p.calcNormals();
		p.calcBounds();

		return p;
	}

	public static Polygon createSquare(double x, double y, float scale, Provider provider) {
		Polygon p = Polygon.instance();
		p.translateTo(x, y);

		p.addKnot(0, 0, provider);
		p.addKnot(0, scale, provider);
		p.addKnot(scale, scale, provider);
		p.addKnot(scale, 0, provider);

		p.close();
		p.calcNormals();
		p.calcBounds();

		return p;
	}

	/**
	 * The notch runs from the bottom edge up to 0.75 * scale, between x = 0.25 * scale and x =
	 * 0.75 * scale.
	 */
	public static Polygon createUShape(double x, double y, float scale, Provider provider) {
		Polygon p = Polygon.instance();
		p.translateTo(x, y);

		p.addKnot(0, 0, provider);
		p.addKnot(0, scale, provider);

		p.addKnot(scale, scale, provider);
		p.addKnot(scale, 0, provider);
		p.addKnot(0.75d * scale, 0, provider);

		p.addKnot(0.75d * scale, 0.75d * scale, provider);
		p.addKnot(0.25d * scale, 0.75d * scale, provider);
		p.addKnot(0.25d * scale, 0, provider);

		p.close();
		p.calcNormals();
		p.calcBounds();

		return p;
	}

	public static Polygon createOShape(double x, double y, float scale, Provider provider) {
		Polygon p = Polygon.instance();
		p.translateTo(x, y);

		p.addKnot(0, 0, provider);
		p.addKnot(0, scale, provider);

		p.addKnot(scale, scale, provider);
		p.addKnot(scale, 0, provider);
		p.addKnot(0.75d * scale, 0, provider);

		p.addKnot(0.75d * scale, 0.75d * scale, provider);
		p.addKnot(0.25d * scale, 0.75d * scale, provider);
		p.addKnot(0.25d * scale, 0.25d * scale, provider);

		// These two knots close the inner square and return down the slit at x = 0.75 * scale.
		// That slit is walked in both directions, joining the outer and inner loops into a single
		// outline.
		p.addKnot(0.75d * scale, 0.25d * scale, provider);
		p.addKnot(0.75d * scale, 0, provider);

		p.close();
		p.calcNormals();
		p.calcBounds();

		return p;
	}

	public static Polygon createAngle(double x, double y, float scale, Provider provider) {
		Polygon p = Polygon.instance();
		p.translateTo(x, y);

		p.addKnot(0, 0, provider);
		p.addKnot(0, scale, provider);

		p.addKnot(0.33d * scale, scale, provider);
		p.addKnot(0.33d * scale, 0.33d * scale, provider);
		p.addKnot(scale, 0.33d * scale, provider);
		p.addKnot(scale, 0, provider);

		p.close();
		p.calcNormals();
		p.calcBounds();

		return p;
	}

	public static Polygon createTee(double x, double y, float scale, Provider provider) {
		Polygon p = Polygon.instance();
		p.translateTo(x, y);

		p.addKnot(0, 0, provider);
		p.addKnot(0, 0.33d * scale, provider);
		p.addKnot(0.33d * scale, 0.33d * scale, provider);
		p.addKnot(0.33d * scale, scale, provider);
		p.addKnot(0.66d * scale, scale, provider);
		p.addKnot(0.66d * scale, 0.33d * scale, provider);
		p.addKnot(scale, 0.33d * scale, provider);
		p.addKnot(scale, 0, provider);

		p.close();
		p.calcNormals();
		p.calcBounds();

		return p;
	}

	/**
	 * Twelve knots trace a plus sign inside a 3 * scale square, and each arm is scale wide.
	 */
	public static Polygon createCross(float x, float y, float scale, Provider provider) {
		Polygon p = Polygon.instance();
		p.translateTo(x, y);

		p.addKnot(scale, 0, provider);
		p.addKnot(scale, scale, provider);

		p.addKnot(0, scale, provider);
		p.addKnot(0, 2 * scale, provider);

		p.addKnot(scale, 2 * scale, provider);
		p.addKnot(scale, 3 * scale, provider);

		p.addKnot(2 * scale, 3 * scale, provider);
		p.addKnot(2 * scale, 2 * scale, provider);

		p.addKnot(3 * scale, 2 * scale, provider);
		p.addKnot(3 * scale, scale, provider);

		p.addKnot(2 * scale, scale, provider);
		p.addKnot(2 * scale, 0, provider);

		p.close();
		p.calcNormals();
		p.calcBounds();

		return p;
	}

	/**
	 * Canvas is indexed [x][y], and both endpoints are drawn. A point outside the array throws
	 * ArrayIndexOutOfBoundsException. When P equals Q, only that one cell is set.
	 */
	public static void drawLine(short[][] canvas, short value, int xP, int yP, int xQ, int yQ) {
		int incX, incY;
		int HX, HY, M, c, xf, yf;
		int D;
		int x = xP;
		int y = yP;

		D = 0;
		HX = xQ - xP;
		HY = yQ - yP;

		incX = 1;
		incY = 1;

		if (HX < 0) {
			incX = -1;
			HX = -HX;
		}

		if (HY < 0) {
			incY = -1;
			HY = -HY;
		}

		// The axis with the larger span steps once per cell, and the error D decides when the
		// other axis steps. For (0,0) to (4,2): c = 8, M = 4, and the plotted cells are (0,0),
		// (1,0), (2,1), (3,1), (4,2).
		if (HY <= HX) {
			c = 2 * HX;
			M = 2 * HY;

			for (;;) {
				xf = x;
				yf = y;

				canvas[xf][yf] = value;

				if (x == xQ) {
					break;
				}

				x = x + incX;
				D = D + M;

				// Comparing D with HX before subtracting 2 * HX keeps D within (-HX, HX], rounding
				// each y to the nearest cell.
				if (D > HX) {
					y = y + incY;
					D = D - c;
				}
			}
		} else {
			c = 2 * HY;
			M = 2 * HX;

			for (;;) {
				xf = x;
				yf = y;

				canvas[xf][yf] = value;

				if (y == yQ) {
					break;
				}

				y = y + incY;
				D = D + M;

				if (D > HY) {
					x = x + incX;
					D = D - c;
				}
			}
		}
	}
}
