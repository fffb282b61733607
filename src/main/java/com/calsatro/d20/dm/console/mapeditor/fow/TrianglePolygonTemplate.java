/*
 * Gives the fog of war Paint mode a triangle shape, labelled by getName.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Geometry;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;

public class TrianglePolygonTemplate extends AbstractPolygonCreateBase {

	@Override
	public Polygon create(Knot.Provider knotProvider) {
		// Built at the origin, sized by the scale as it stands at each call.
		return Geometry.createTriangle(0.0D, 0.0D, peekScale(), knotProvider);
	}

	@Override
	protected String getName() {
		return "Triangle";
	}
}
