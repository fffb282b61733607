/*
 * Fog polygon template for a hexagon centred on the origin, with a size of half the template's
 * scale. It reports a translation of (0.5, 0.5) for placement.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Geometry;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;

import java.awt.geom.Point2D;

public class HexagonPolygonTemplate extends AbstractPolygonCreateBase {

	@Override
	public Polygon create(Knot.Provider knotProvider) {
		return Geometry.createHexagon(0.0F, 0.0F, super.peekScale() / 2.0F, knotProvider);
	}

	@Override
	protected String getName() {
		return "Hexagon";
	}

	@Override
	public Point2D.Double translation() {
		return new Point2D.Double(0.5D, 0.5D);
	}
}
