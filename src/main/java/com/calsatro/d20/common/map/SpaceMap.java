package com.calsatro.d20.common.map;

import java.awt.geom.Point2D;

/**
 * Converts grid (world) coordinates into view or pixel coordinates.
 */
public interface SpaceMap {
	public Point2D.Double mapFromWorldToView(Point2D.Double forWorld);
	public Point2D.Double mapFromWorldToPixel(double gridX, double gridY);

	/**
	 * Leaves coordinates as they are, for work done in grid units alone.
	 */
	public static class Trivial implements SpaceMap {
		public Point2D.Double mapFromWorldToView(Point2D.Double forWorld) {
			return new Point2D.Double(forWorld.x, forWorld.y);
		}

		public Point2D.Double mapFromWorldToPixel(double gridX, double gridY) {
			return new Point2D.Double(gridX, gridY);
		}
	}
}
