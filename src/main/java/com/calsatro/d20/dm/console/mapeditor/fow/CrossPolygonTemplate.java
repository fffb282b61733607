/*
 * Fog polygon template that builds a cross centred on the origin, sized by a third of the
 * template's current scale.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Geometry;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;

public class CrossPolygonTemplate extends AbstractPolygonCreateBase {

	@Override
	public Polygon create(Knot.Provider knotProvider) {
		return Geometry.createCross(0.0F, 0.0F, this.peekScale() / 3.0F, knotProvider);
	}

	@Override
	protected String getName() {
		return "Cross";
	}
}
