/*
 * Checks the fog-of-war polygon templates used by the map editor's Paint mode. paint sets a
 * template's scale and then creates its named polygon from a trivial knot provider. The tests
 * check three things: each of the five shapes spans exactly its scale in width and height and is
 * named after its template's toString, the circle sits on the origin and reports a half-square
 * translation, and the U shape keeps its notch outside the polygon.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class PolygonTemplateTest {

	/**
	 * As the Paint mode does: the scale is set, then the named polygon is made.
	 */
	private static Polygon paint(PolygonCreateBase template, float scale) {
		template.pokeScale(scale);
		return template.createAndName(new Knot.TrivialProvider());
	}

	@Test
	void eachShapeIsAsWideAndAsHighAsItsScale() {
		PolygonCreateBase[] templates = { new AnglePolygonTemplate(), new CirclePolygonTemplate(), new TeePolygonTemplate(),
				new TrianglePolygonTemplate(), new UShapePolygonTemplate() };
		for (PolygonCreateBase template : templates) {
			Polygon polygon = paint(template, 3f);
			Rectangle2D bounds = polygon.getBounds();
			// Bounds are compared with a 1e-6 tolerance because the shapes are built from float
			// coordinates.
			assertEquals(3, bounds.getWidth(), 1e-6, template.toString());
			assertEquals(3, bounds.getHeight(), 1e-6, template.toString());
			assertEquals(template.toString(), polygon.getName());
		}
	}

	@Test
	void theCircleIsCentredOnTheOriginAndShiftedHalfASquare() {
		PolygonCreateBase circle = new CirclePolygonTemplate();
		Rectangle2D bounds = paint(circle, 2f).getBounds();
		// At scale 2 the circle's bounds run from -1 to 1 on both axes, so its centre is the
		// origin.
		assertEquals(-1, bounds.getMinX(), 1e-6);
		assertEquals(-1, bounds.getMinY(), 1e-6);
		assertEquals(0.5, circle.translation().x);
		assertEquals(0.5, circle.translation().y);
	}

	@Test
	void theUShapeLeavesItsNotchOpen() {
		Polygon u = paint(new UShapePolygonTemplate(), 4f);
		// In the 4-wide U, (0.5, 2) lies inside a side arm, while (2, 1), at the middle of the
		// width, falls in the open notch.
		assertTrue(u.isPointInPolygon(0.5, 2));
		assertFalse(u.isPointInPolygon(2, 1));
	}
}
