package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

/**
 * Only the polygon's bounding box is tested, not its outline.
 */
final class PartialCheck implements ISpatialCheck
{
	@Override
	public boolean inPolygon(Polygon poly, double x, double y)
	{
		return poly.isPointInBounds(x, y);
	}
}
