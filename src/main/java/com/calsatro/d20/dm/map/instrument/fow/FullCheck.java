/*
 * A point counts as inside only when it is within the polygon's bounds and within its outline, and
 * the bounds test runs first.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

final class FullCheck implements ISpatialCheck
{
    @Override
    public boolean inPolygon(Polygon poly, double x, double y)
    {
        if (poly.isPointInBounds(x, y) && poly.isPointInPolygon(x, y))
        {
            return true;
        } else
            return false;
    }
}
