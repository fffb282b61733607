/*
 * Base state for a named, grouped region shape: subclasses supply the two bounds calculations, and
 * this class holds the knot icon size, a picking rectangle, min and max extent points and bounds
 * rectangles for them to fill in.
 */
package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public abstract class AbstractPolygon implements Serializable{
	protected int _knotIconSize = 10; 
	
	protected Rectangle2D _pickingRectangle = new Rectangle2D.Double();
	protected Point2D _minExtent = new Point2D.Double();
	protected Point2D _maxExtent = new Point2D.Double();
	protected Rectangle2D _bounds = new Rectangle2D.Double();
	protected Rectangle2D _expandedBounds = new Rectangle2D.Double();
	
	/**
	 * New regions are named "Region" and start in an empty group until setName or setGroup
	 * replaces these values.
	 */
	private String _name = "Region";
	private String _group = "";

	protected AbstractPolygon() {
	}
	
	abstract public Rectangle2D calcExpandedBounds();
	
	abstract public Rectangle2D calcBounds();
	
	public int getKnotSize() {
		return _knotIconSize;
	}
	
	public void setName(String name) {
		this._name = name;
	}
	
	public String getName() {
		return _name;
	}
	
	public void setGroup(String group) {
		this._group = group;
	}
	
	public String getGroup() {
		return _group;
	}	
}
