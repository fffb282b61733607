/*
 * Checks Polygon in three ways. A closed square's hit test and bounds follow translateBy. scaleBy
 * pushes the knots away from the anchor. Deleting knots of an open line joins their neighbouring
 * segments. square adds four knots, closes them into four segments and calls calcBounds, which has
 * to be called again after scaling.
 */
package com.calsatro.d20.common.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class PolygonTest {

	private static Polygon square(double side) {
		Polygon p = Polygon.instance();
		p.addKnot(0, 0, 1);
		p.addKnot(side, 0, 2);
		p.addKnot(side, side, 3);
		p.addKnot(0, side, 4);
		p.close();
		p.calcBounds();
		return p;
	}

	@Test
	void aClosedSquareHoldsItsInsideAndFollowsItsTranslation() {
		Polygon p = square(10);
		assertEquals(4, p.getSegmentCount());
		assertTrue(p.isPointInPolygon(5, 5));
		assertFalse(p.isPointInPolygon(15, 5));

		p.translateBy(20, 0);
		assertTrue(p.isPointInPolygon(25, 5));
		assertFalse(p.isPointInPolygon(5, 5));
		// After a shift of 20 along x, the transformed bounds start at x 20 and keep a width and
		// height of 10.
		assertEquals(new Rectangle2D.Float(20, 0, 10, 10), p.getBoundsTransformed());
	}

	@Test
	void scalingMovesTheKnotsAwayFromTheAnchor() {
		Polygon p = square(10);
		p.setAnchorTranslation(0, 0);
		// With the anchor at the origin, scaling by 2 sends the far corner from (10, 10) to (20,
		// 20), so (15, 15) is now inside and the width becomes 20.
		p.scaleBy(2);
		p.calcBounds();
		assertTrue(p.isPointInPolygon(15, 15));
		assertEquals(20, p.getBounds().getWidth(), 1e-9);
	}

	@Test
	void theKnotsOfAnOpenLineCanBeDeleted() {
		Polygon p = Polygon.instance();
		Knot first = p.addKnot(0, 0, 1);
		Knot second = p.addKnot(10, 0, 2);
		p.addKnot(10, 10, 3);
		p.addKnot(0, 10, 4);
		Knot last = p.addKnot(0, 20, 5);

		// Deleting the second knot joins (0, 0) straight to (10, 10), so the first segment now
		// runs from y 0 to y 10.
		p.deleteKnot(second);
		Segment joined = p.getSegments().getFirst();
		assertEquals(0, joined.getSegStart().Y(), 1e-9);
		assertEquals(10, joined.getSegEnd().Y(), 1e-9);

		p.deleteKnot(first);
		p.deleteKnot(last);
		// Five knots minus three leaves (10, 10) and (0, 10), joined by one segment running from x
		// 10 to x 0.
		assertEquals(2, p.getKnots().size());
		assertEquals(1, p.getSegmentCount());
		Segment left = p.getSegments().getFirst();
		assertEquals(10, left.getSegStart().X(), 1e-9);
		assertEquals(0, left.getSegEnd().X(), 1e-9);
	}
}
