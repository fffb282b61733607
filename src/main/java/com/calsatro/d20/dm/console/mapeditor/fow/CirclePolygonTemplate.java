package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Geometry;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;

import java.awt.geom.Point2D;

public class CirclePolygonTemplate extends AbstractPolygonCreateBase {

	@Override
	public Polygon create(Knot.Provider knotProvider) {
		// The radius is half the scale, so the circle is as wide as the scale; 20 knots, twice
		// the semicircle's 10.
		return Geometry.createCircle(0.0F, 0.0F, this.peekScale() / 2.0F, 20, knotProvider);
	}

	@Override
	protected String getName() {
		return "Circle";
	}

	@Override
	public Point2D.Double translation() {
		// Shifted by half a unit, as the semicircle and the hexagon.
		return new Point2D.Double(0.5D, 0.5D);
	}
}
