package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.geometry.Geometry;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.dm.map.DMMapModel;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JCheckBox;

public class MapFlooder
{
	private int _polygonCount;
	private DMMapModel _mapModel;
	
	/**
	 * Strategy is to split the map into a grid of about 16 squares along its longer side.  For each square drop a
	 * square Region if the square is not already completely covered by the combined Fog of War Regions.  The new
	 * Regions are auto-generated and translation locked.
	 */
	public void flood(final DMMapModel model)
	{
		_mapModel = model;
		_polygonCount = 0;
		
		final Dimension size = model.getSize();
		final Shape combinedFoW = model.combinedFogOfWarRegions();
		final boolean hasNoFoW = null == combinedFoW;

		// Example: a 1000 x 600 map gives 1000 / 16 + 1 = 63, so the loops step 0, 63, ... 945
		// over 16 columns, and the last square reaches past the edge to 1008. An empty map still
		// gets a step of 1, so the loops always advance.
		final int segmentSize = Math.max(size.width, size.height) / 16 + 1; // the plus s.t. this divide should never equal zero
		
		for(int y = 0; y < size.height; y += segmentSize)
			for(int x = 0; x < size.width; x += segmentSize)
			{
				final Rectangle rectangle = new Rectangle(x, y, segmentSize, segmentSize);
			
				// With no fog at all, every square is flooded. Otherwise a square is skipped only
				// when it lies wholly inside the fog, so a partly covered square still gets a
				// Region.
				if(hasNoFoW || !combinedFoW.contains(rectangle))
					createPolygon(new Point(x, y), "Flood", segmentSize).setTranslationLock(true);
			}
		
		// Negative space is rebuilt once, after every square has been added.
		model.resetNegativeSpace();
	}
	
	public static StressLevel resolveStressLevel(final DMMapModel model)
	{
		final int polygonCount = model.getFOWPolygons().size();
		// Below 256 is Low, 256 to 1023 is Medium, and 1024 or more is High.
		if(polygonCount < 256)
			return new StressLevel(polygonCount, Color.GREEN, "Low");
		if(polygonCount < 1024)
			return new StressLevel(polygonCount, Color.YELLOW, "Medium");
		
		return new StressLevel(polygonCount, Color.RED, "High");
	}
	
	public static class StressLevel
	{
		public final Color color;
		public final String status;
		public final int num;
		
		private StressLevel(final int num, final Color color, final String status)
		{
			this.num = num;
			this.color = color;
			this.status = status;
		}
	}

	private Polygon createPolygon(final Point point, final String groupName, final int segmentSize)
	{
		final Polygon polygon = Geometry.createSquare(point.x, point.y, segmentSize, _mapModel);
		polygon.calcBounds();
		polygon.centerAnchor();
		polygon.setAutoGen(true);
		// Example: "[63, 0] 1". The counter restarts at 0 on each flood, so names are unique only
		// within one flood.
		final String name = "[" + point.x + ", " + point.y + "] " + _polygonCount;
		polygon.setName(name);
		polygon.setGroup(groupName);
		_polygonCount++;
		_mapModel.getFOWPolygons().addLast(polygon);
		return polygon;
	}

	public static JCheckBox buildFloodControl()
	{
		final JCheckBox fill = LAF.Check.common("Easy FoW");
		fill.setToolTipText("When selected the Map will be flooded with 1x1 Fog of War square Regions");
		return fill;
	}

	@Deprecated
	public MapFlooder verify(final DMMapModel model) throws VerificationException
	{
		return this;
	}
}
