package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Shape;

/**
 * A fog of war polygon together with its outline in world space, built once for hit tests.
 */
public final class FogOfWarRegion
{
	final Polygon polygon;
	final Shape shape;

	public FogOfWarRegion(Polygon polygon)
	{
		this.polygon = polygon;
		this.shape = GenericMapView.normalize(polygon);
	}
}
