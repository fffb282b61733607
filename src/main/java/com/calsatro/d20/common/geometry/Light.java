/*
 * A circular light at a world position with a radius, which also holds shadow, light and visible
 * areas that other code supplies through the poke methods. Reach tests use the distance from the
 * position, plus a segment-circle intersection for segments. The segment test also stores which
 * endpoints were in range, for the later isPoint1InRange and isPoint2InRange calls. draw maps the
 * position to the view, rebuilds the inner shape at the pixel radius, draws the control zone
 * circle, and restores the graphics state.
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
import java.io.Serializable;

public class Light implements Serializable {

	private static final long serialVersionUID = 1L;

	private double _diameter = 5;
	/**
	 * The radius starts at 2.5, derived from the diameter of 5, while _bounds stays an empty frame
	 * until setRadius or pokeBounds runs.
	 */
	private double _radius = _diameter / 2;
	
	private final Point2D.Double _position = new Point2D.Double();
	private transient Area _visibleArea = new Area();
	/**
	 * _lightArea is transient and readObject does not recreate it, so it is null after
	 * deserialization until configureInnerShape or pokeLightArea sets it.
	 */
	private transient Area _shadow = new Area(), _lightArea;
	private Shape _innerShape = null;
	private Shape _controlShape = null;

	/**
	 * Size of the control zone circle in pixels. draw uses it as is after translating to the view,
	 * and isPointInLightsControlZone converts half of it to world units.
	 */
	private final double _controlZoneSize = 25;
	
	private boolean _enabled = false;

	private boolean _visible = false;
	
	private Rectangle2D.Double _bounds = new Rectangle2D.Double();
	
	private Color _innerColor = Color.GREEN;
	private Color _fillColor = new Color(255, 128, 0, 64);
	private Color _outlineColor = Color.BLACK;
	
	private boolean _point1InRange = false;
	private boolean _point2InRange = false;
	
	@Deprecated
	public Light() {
		_lightArea = null;
		
		// The control shape is a circle of half the control zone size, built once here.
		Area area = new Area(MathUtilities.createCircle(_controlZoneSize / 2, 36));
		_controlShape = new GeneralPath(area);
	}

	/**
	 * The transient areas would otherwise be null after reading, so they are recreated empty.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		_visibleArea = new Area();
		_shadow = new Area();
	}
	
	public void initialize() {
	}

	/* Setting size of circle */
	public void setRadius(double radius) {
		// Keeps the diameter and bounds in step with the radius: a radius of 3 gives a diameter of
		// 6 and bounds (0,0,6,6).
		this._radius = radius;
		this._diameter = this._radius * 2;
		pokeBounds(radius);
	}

	public double getRadius() {
		return this._radius;
	}
	
	public void pokeControlShape(Shape controlShape) {
		this._controlShape = controlShape;
	}
	
	public Shape peekControlShape() {
		return this._controlShape;
	}

	public void pokeShadow(Area shadow) {
		this._shadow = shadow;
	}

	public Area peekShadow() {
		return this._shadow;
	}

	public void pokeLightArea(Area lightArea) {
		this._lightArea = lightArea;
	}

	public Area peekLightArea() {
		return this._lightArea;
	}
	
	public void pokeLightInnerShape(Shape lightInnerShape) {
		this._innerShape = lightInnerShape;
	}
	
	public void configureInnerShape( double radius ) {
		// Rebuilds _lightArea and _innerShape together so both describe the same circle, replacing
		// any area set earlier by pokeLightArea.
		Area area = new Area( MathUtilities.createCircle( radius, 12 ) );
		pokeLightAreaAndInnerShape( area );
	}
	
	public Shape peekLightInnerShape() {
		return this._innerShape;
	}
	
	private void pokeLightAreaAndInnerShape(Area lightArea) {
		pokeLightArea(lightArea);
		this._innerShape = new GeneralPath(this._lightArea);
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
	
	public void translateBy(double x, double y) {
		this._position.setLocation(this._position.x + x, this._position.y + y);
	}
	
	public void translateBy(Point2D.Double offset) {
		this._position.setLocation(this._position.x + offset.x, this._position.y + offset.y);
	}
	
	public void setEnabled(boolean val) {
		this._enabled = val;
	}

	public boolean isEnabled() {
		return this._enabled;
	}

	public boolean isVisible() {
		return this._visible;
	}

	public void setVisible(boolean val) {
		this._visible = val;
	}
	
	public void pokeBounds( double radius ) {
		this._radius = radius;
		// The bounds form a square with a side of twice the radius, anchored at the origin. This
		// method also sets _radius but leaves _diameter as it was.
		this._bounds.setFrame(0, 0, radius * 2, radius * 2);
	}
	
	public Rectangle2D.Double peekBounds() {
		// Returns a copy, so callers cannot change the stored bounds. Package code uses
		// peekBoundsReference for the live object.
		return (Rectangle2D.Double) this._bounds.clone();
	}
	
	public void centerBounds( Rectangle2D.Double bounds ) {
		// Modifies the argument so that its old top-left corner becomes its center: (10,10,6,6)
		// becomes (7,7,6,6).
		bounds.setFrame(bounds.x - (bounds .width / 2), bounds.y - (bounds.height / 2), bounds.width, bounds.height);
	}
	
	Rectangle2D.Double peekBoundsReference() {
		return this._bounds;
	}
	
	public Rectangle2D.Double peekBoundsTransformed() {
		Rectangle2D.Double bounds = new Rectangle2D.Double();
		// Radius 3 at (10,20): (0,0,6,6) shifts to (10,20,6,6) and then centers to (7,17,6,6), a
		// square around the light.
		bounds.setFrame(this._bounds.getMinX() + this._position.x, this._bounds.getMinY() + this._position.y, this._bounds.getWidth(), this._bounds.getHeight());
		centerBounds(bounds);
		return bounds;
	}

	public boolean isPointInLightsReach(Point2D.Double point) {
		boolean inside = false;
		// Inclusive, so a point exactly at the radius is in reach, unlike the strict test in
		// Circle.pointInside.
		if (MathUtilities.distanceBetweenTwoPoints(point, this._position) <= this._radius) {
			inside = true;
		}
		return inside;
	}
	
	public double distanceFromPoint( Point2D.Double point ) {
		return MathUtilities.distanceBetweenTwoPoints(point, this._position );
	}
	
	public boolean isPoint1InRange() {
		return this._point1InRange;
	}
	
	public boolean isPoint2InRange() {
		return this._point2InRange;
	}
	
	public boolean isSegmentInLightsReach(Point2D.Double point1, Point2D.Double point2) {
		boolean inSight = false;
		
		// Side effect: the endpoint results are kept for isPoint1InRange and isPoint2InRange, so
		// call this method first.
		this._point1InRange = isPointInLightsReach(point1);
		this._point2InRange = isPointInLightsReach(point2);
		
		if (this._point1InRange || this._point2InRange) {
			inSight = true;
		}
		
		// Only when both endpoints are outside is the segment checked for crossing the circle.
		if (!inSight) {
			inSight = MathUtilities.segmentIntersectsCircle(point1, point2, this._position, this._radius);
		}
		return inSight;
	}
	
	public boolean isPointInLightsControlZone(Point2D.Double point, GenericMapView view) {
		boolean inside = false;
		// The x component of the view's pixel-to-world mapping of the half control zone size
		// serves as the world radius of the zone.
		if (MathUtilities.distanceBetweenTwoPoints(point, this._position) <= view.mapFromPixelToWorld(_controlZoneSize / 2, _controlZoneSize / 2).x) {
			inside = true;
		}
		return inside;
	}
	
	public void draw(Graphics2D g, SpaceMap map) {
			// The transform, stroke and color are saved here and restored at the end, so drawing
			// that follows is not affected.
			AffineTransform transform = g.getTransform();
			Stroke stroke = g.getStroke();
			Color color = g.getColor();
			
			Point2D.Double point = map.mapFromWorldToView(this._position);
			// Shapes are built around the origin, so translating here draws them at the light's
			// view position.
			g.translate(point.getX(), point.getY());
			
			// The inner shape is rebuilt on each draw from the radius in pixels, so it follows the
			// zoom. This also replaces _lightArea.
			configureInnerShape( map.mapFromWorldToPixel(this._radius, this._radius).x );
			
			g.setColor(this._innerColor);
			g.draw(this._innerShape);
		
			// The control shape is null if pokeControlShape was given null, and then only the
			// inner circle is drawn.
			if (this._controlShape != null) {
				g.setColor(this._fillColor);
				g.fill(this._controlShape);
				
				g.setColor(this._outlineColor);
				g.draw(this._controlShape);
			}
			
			g.setTransform(transform);
			g.setStroke(stroke);
			g.setColor(color);
	}
}
