package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;

import java.awt.geom.Point2D;

/**
 * A shape template of the fog of war Paint mode: it makes a named polygon at its scale.
 */
public interface PolygonCreateBase {
	Polygon createAndName(Knot.Provider kp);

	/**
	 * Where the template's polygon sits relative to the origin, in squares.
	 */
	Point2D.Double translation();

	float peekScale();

	void pokeScale(float s);
}
