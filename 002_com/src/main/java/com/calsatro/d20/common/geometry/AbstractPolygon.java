/*
 * Abstract base for serializable polygon shapes. It holds a name (default "Region"), a group label
 * (default empty) and a knot icon size of 10. The constructor fills the picking, extent and bounds
 * fields with empty rectangles and points, so they start non-null. Each subclass computes its own
 * plain and expanded bounds.
 */
package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public abstract class AbstractPolygon implements Serializable
{
	protected int _knotIconSize = 10;
	protected Rectangle2D _pickingRectangle;
	protected Point2D _minExtent;
	protected Point2D _maxExtent;
	protected Rectangle2D _bounds;
	protected Rectangle2D _expandedBounds;
	private String _name = "Region";
	private String _group = "";

	protected AbstractPolygon()
	{
		this._pickingRectangle = new Rectangle2D.Double();
		this._minExtent = new Point2D.Double();
		this._maxExtent = new Point2D.Double();
		this._bounds = new Rectangle2D.Double();
		this._expandedBounds = new Rectangle2D.Double();
	}

	public abstract Rectangle2D calcExpandedBounds();

	public abstract Rectangle2D calcBounds();

	public int getKnotSize()
	{
		return this._knotIconSize;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public String getName()
	{
		return this._name;
	}

	public void setGroup(String group)
	{
		this._group = group;
	}

	public String getGroup()
	{
		return this._group;
	}
}
