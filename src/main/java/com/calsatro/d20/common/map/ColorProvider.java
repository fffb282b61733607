/*
 * Supplies a colour for a given polygon through one method.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.geometry.Polygon;

import java.awt.Color;

public interface ColorProvider {
	public Color getColor(Polygon polygon);
}
