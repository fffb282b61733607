/*
 * Fog polygon template for a half circle centred on the origin, with a radius of half the scale
 * and 10 passed to createHalfCircle. It reports a translation of (0.5, 0.5).
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Geometry;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;

import java.awt.geom.Point2D;

public class HalfPolygonTemplate extends AbstractPolygonCreateBase {

	@Override
	public Polygon create(Knot.Provider knotProvider) {
		return Geometry.createHalfCircle(0.0F, 0.0F, this.peekScale() / 2.0F, 10, knotProvider);
	}

	@Override
	protected String getName() {
		return "Semi";
	}

	@Override
	public Point2D.Double translation() {
		return new Point2D.Double(0.5D, 0.5D);
	}
}
