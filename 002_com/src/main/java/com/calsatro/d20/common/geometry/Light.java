/*
 * Serializable light source with a world position and radius. It tests whether points and segments
 * fall within its reach. It also caches visible, shadow and light areas, which other code stores
 * through the poke methods and reads through peek. draw translates the graphics context to the
 * light's view position, rebuilds the inner shape from the radius converted to pixels, draws it
 * and the control shape, and then restores the transform, stroke and color. The three Area fields
 * are transient because Area is not Serializable; writeObject stores them as GeneralPath and
 * readObject rebuilds them in the same order.
 */
package com.calsatro.d20.common.geometry;

import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.SpaceMap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Light implements Serializable {
	private static final long serialVersionUID = 1L;

	private double _diameter = 5d;

	/**
	 * Field initializers run in order, so this starts at 5 / 2 = 2.5.
	 */
	private double _radius = _diameter / 2d;

	private final Point2D.Double _position = new Point2D.Double();

	private transient Area _visibleArea = new Area();

	private transient Area _shadow = new Area();

	private transient Area _lightArea = null;

	private Shape _lightInnerShape = null;

	private Shape _controlShape = null;

	/**
	 * Measured in pixels. Half of it (12.5) is the radius given to MathUtilities.createCircle for
	 * the control shape, and it is also the pixel threshold in isPointInLightsControlZone.
	 */
	private final double _controlZoneSize = 25.0D;

	private boolean _enabled = false;

	private boolean _visible = false;

	private java.awt.geom.Rectangle2D.Double _bounds = new java.awt.geom.Rectangle2D.Double();

	private Color _lightColor = Color.GREEN;

	private Color _controlFillColor = new Color(255, 128, 0, 64);

	private Color _controlStrokeColor = Color.BLACK;

	private boolean _point1InRange = false;

	private boolean _point2InRange = false;

	/** @deprecated */
	@Deprecated
	public Light() {
		Area a = new Area(MathUtilities.createCircle(_controlZoneSize * 0.5D,
				36D));
		this._controlShape = new GeneralPath(a);
	}

	public void initialize() {
	}

	/**
	 * Keeps the diameter in step and resets the bounds to a 2r square at the origin. Radius 10
	 * gives diameter 20 and bounds (0,0,20,20).
	 */
	public void setRadius(double radiusInWorld) {
		_radius = radiusInWorld;

		_diameter = _radius + _radius;

		pokeBounds(radiusInWorld);
	}

	public double getRadius() {
		return _radius;
	}

	public void pokeControlShape(Shape shape) {
		this._controlShape = shape;
	}

	public Shape peekControlShape() {
		return this._controlShape;
	}

	public void pokeShadow(Area shadowArea) {
		this._shadow = shadowArea;
	}

	public Area peekShadow() {
		return this._shadow;
	}

	public void pokeLightArea(Area curArea) {
		this._lightArea = curArea;
	}

	public Area peekLightArea() {
		return this._lightArea;
	}

	public void pokeLightInnerShape(Shape curInnerShape) {
		this._lightInnerShape = curInnerShape;
	}

	/**
	 * Stores the new circle both as the light area and, through setLightShape, as the inner shape.
	 * draw calls this on every paint, so each draw replaces _lightArea with a circle sized in
	 * pixels.
	 */
	public void configureInnerShape(double innerRadius) {
		Shape a = new Area(MathUtilities.createCircle(innerRadius, 12D));
		setLightShape((Area) a);
	}

	public Shape peekLightInnerShape() {
		return this._lightInnerShape;
	}

	private void setLightShape(Area shapeForLight) {
		pokeLightArea(shapeForLight);

		this._lightInnerShape = new GeneralPath(this._lightArea);
	}

	public void pokeVisibleArea(Area visibleArea) {
		this._visibleArea = visibleArea;
	}

	public Area peekVisibleArea() {
		return this._visibleArea;
	}

	public Point2D.Double getPosition() {
		return this._position;
	}

	public void setPosition(Point2D.Double position) {
		this._position.setLocation(position);
	}

	public void translateBy(double deltaX, double deltaY) {
		this._position.setLocation(this._position.x + deltaX, this._position.y
				+ deltaY);
	}

	public void translateBy(Point2D.Double delta) {
		this._position.setLocation(this._position.x + delta.x, this._position.y
				+ delta.y);
	}

	public void setEnabled(boolean value) {
		this._enabled = value;
	}

	public boolean isEnabled() {
		return this._enabled;
	}

	public boolean isVisible() {
		return this._visible;
	}

	public void setVisible(boolean newValue) {
		this._visible = newValue;
	}

	/**
	 * Also sets _radius but leaves _diameter as it was, whereas setRadius updates both.
	 */
	public void pokeBounds(double radius) {
		_radius = radius;

		this._bounds.setFrame(0D, 0D, radius + radius, radius + radius);
	}

	public java.awt.geom.Rectangle2D.Double peekBounds() {
		// Returns a copy, so callers can't change the stored bounds; code in the same package can
		// use peekBoundsReference for the live rectangle.
		return (java.awt.geom.Rectangle2D.Double) this._bounds.clone();
	}

	/**
	 * Changes the given rectangle in place so that its old top-left corner becomes its center.
	 * (10,10,20,20) becomes (0,0,20,20).
	 */
	public void centerBounds(java.awt.geom.Rectangle2D.Double bounds) {
		bounds.setFrame(bounds.x - bounds.width / 2.0D, bounds.y - bounds.height
				/ 2.0D, bounds.width, bounds.height);
	}

	java.awt.geom.Rectangle2D.Double peekBoundsReference() {
		return this._bounds;
	}

	/**
	 * Offsets the bounds by the position, then centres them. With radius 2.5 and position (10,10),
	 * the frame (10,10,5,5) becomes (7.5,7.5,5,5), a square from px-r to px+r.
	 */
	public java.awt.geom.Rectangle2D.Double peekBoundsTransformed() {
		java.awt.geom.Rectangle2D.Double f = new java.awt.geom.Rectangle2D.Double();
		f.setFrame(this._bounds.getMinX() + this._position.x, this._bounds
				.getMinY()
				+ this._position.y, this._bounds.getWidth(), this._bounds
				.getHeight());

		centerBounds(f);
		return f;
	}

	public boolean isPointInLightsReach(Point2D.Double incomingPoint) {
		// The comparison is inclusive, so a point exactly at the radius counts as lit, unlike
		// Circle.pointInside.
		if (MathUtilities.distanceBetweenTwoPoints(incomingPoint, this._position) <= _radius) {
			return true;
		}

		return false;
	}

	public double distanceFromPoint(Point2D.Double incomingPoint) {
		double distance = MathUtilities.distanceBetweenTwoPoints(incomingPoint,
				this._position);
		return distance;
	}

	public boolean isPoint1InRange() {
		return this._point1InRange;
	}

	public boolean isPoint2InRange() {
		return this._point2InRange;
	}

	/**
	 * As a side effect, sets the two flags read by isPoint1InRange and isPoint2InRange. The
	 * segment-circle intersection test runs only when neither endpoint is in reach.
	 */
	public boolean isSegmentInLightsReach(Point2D.Double lineStart,
			Point2D.Double lineEnd) {
		this._point1InRange = isPointInLightsReach(lineStart);

		this._point2InRange = isPointInLightsReach(lineEnd);

		boolean value = (this._point1InRange) || (this._point2InRange);
		if (!value) {
			value = MathUtilities.segmentIntersectsCircle(lineStart, lineEnd,
					this._position, _radius);
		}

		return value;
	}

	public boolean isPointInLightsControlZone(Point2D.Double incomingPoint,
			GenericMapView gmv) {
		// Maps the 12.5-pixel half-size to world units through the current view and uses only the
		// x component, so the world-space threshold changes with the view.
		if (MathUtilities.distanceBetweenTwoPoints(incomingPoint, this._position) <= gmv
				.mapFromPixelToWorld(this._controlZoneSize * 0.5D,
						this._controlZoneSize * 0.5D).x) {
			return true;
		}

		return false;
	}

	public void draw(Graphics2D g, SpaceMap gmv) {
		AffineTransform oldAt = g.getTransform();

		Stroke oldStroke = g.getStroke();

		Color oldColor = g.getColor();

		Point2D.Double viewPoint = gmv.mapFromWorldToView(this._position);

		g.translate(viewPoint.getX(), viewPoint.getY());

		// The radius is mapped to pixels and its x component sizes the inner circle. The shapes
		// are built around the origin, so after the translate they are centred on the light.
		Point2D.Double workerPoint = gmv.mapFromWorldToPixel(_radius, _radius);

		configureInnerShape(workerPoint.x);

		g.setColor(this._lightColor);
		g.draw(this._lightInnerShape);

		if (this._controlShape != null) {
			g.setColor(this._controlFillColor);
			g.fill(this._controlShape);

			g.setColor(this._controlStrokeColor);
			g.draw(this._controlShape);
		}

		g.setTransform(oldAt);
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

	/**
	 * The three paths must be written in the same order that readObject reads them back.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(toPath(this._visibleArea));
		out.writeObject(toPath(this._shadow));
		out.writeObject(toPath(this._lightArea));
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		this._visibleArea = toArea(in.readObject());
		this._shadow = toArea(in.readObject());
		this._lightArea = toArea(in.readObject());
		// defaultReadObject leaves _bounds null when the stream has no value for it, and field
		// initializers don't run during deserialization, so an empty rectangle is created here.
		if (this._bounds == null) {
			this._bounds = new java.awt.geom.Rectangle2D.Double();
		}
	}

	private static GeneralPath toPath(Area area) {
		// null maps to null in both directions, so a _lightArea that was never set (null) comes
		// back as null.
		return area == null ? null : new GeneralPath(area);
	}

	private static Area toArea(Object shape) {
		return shape == null ? null : new Area((Shape) shape);
	}
}
