package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

/**
 * Decides whether a world point counts as over a polygon.
 */
interface ISpatialCheck
{
	boolean inPolygon(Polygon poly, double x, double y);
}
