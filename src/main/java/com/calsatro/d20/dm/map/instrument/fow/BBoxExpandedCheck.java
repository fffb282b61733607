package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

/**
 * Tests the polygon's bounding box grown on every side, so a snapped point just outside a polygon
 * still finds it.
 */
final class BBoxExpandedCheck implements ISpatialCheck
{
	/**
	 * ModeBase's widest knot candidate range, in squares.
	 */
	private static final double SAFE_ZONE = 0.4d;

	@Override
	public boolean inPolygon(Polygon poly, double x, double y)
	{
		return poly.isPointInExpandedBounds(x, y, SAFE_ZONE);
	}
}
