/*
 * Rotates the active polygon's _Tknots about its anchor while the mouse is dragged, and draws
 * eight fixed-angle snap zones around that anchor. enter builds the zone shape and a Circle for
 * hit tests; exit drops both, so draw and mouseDrag rely on enter having run first. On each drag
 * the world mouse position is tested against the eight zones; a hit locks the rotation to that
 * zone's angle, and a miss derives a free angle from the press point. A left release keeps the
 * rotation, while a right release reapplies angle 0. Both releases return to manipulate mode.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Circle;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.lf.HTMLBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import javax.swing.KeyStroke;

final class RotateMode
extends TransformBaseMode {

	/**
	 * Zone outline centred on the origin, in view pixels; draw moves it into place for each of the
	 * eight angles.
	 */
	private Shape _handleShape = null;
	private Circle _handleCircle = null;
	/**
	 * The offset and radius are in pixels; mouseDrag divides them by pixels per cell, so at 50
	 * pixels per cell a zone centre lies 2 cells from the anchor with a radius of 0.3 cells.
	 */
	private final float _handleOffset = 100F;
	private final float _handleRadius = 15F;
	/**
	 * True while the right button is down, which hides the drag handle; a left press, either
	 * release or exit clears it.
	 */
	private boolean _rightPressed = false;

	RotateMode(MapInstrument_FogOfWar mapInstrument_fogOfWar) {
		super(mapInstrument_fogOfWar);
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder intro) {
		intro.append("Drag handle around center to rotate.").br();
		intro.append("Dashed outline circles are fixed-rotation zones.").br();
		intro.append("On release Rotate Mode will exit.");
		intro.ulOn();
		intro.li().append("<b><font color=#F7FE2E>R</font></b> - Return to Manipulate Mode.");
		intro.ulOff();
	}

	@Override
	public void enter() {
		float radius = _handleRadius;
		_handleShape = new Ellipse2D.Float(-radius,-radius,2*radius,2*radius);
		_handleCircle = new Circle();
		super.enter();
	}

	@Override
	public void exit() {
		_handleShape = null;
		_handleCircle = null;
		_rightPressed = false;
		super.exit();
	}

	@Override
	public void rightPress(MouseEvent m) {
		_rightPressed = true;
		super.rightPress(m);
	}

	@Override
	public void leftPress(MouseEvent m) {
		_rightPressed = false;
		super.leftPress(m);
	}

	@Override
	public void rightRelease(MouseEvent m) {
		super.rightRelease(m);
		// Before leaving, the knots go through applyRotation with angle 0, which makes _transform
		// an identity rotation about the anchor.
		applyRotation(0);
		_rightPressed = false;
		setMode(_instrument.getManipulateMode());
		repaintInstrument();
	}

	@Override
	public void leftRelease(MouseEvent m) {
		setMode(_instrument.getManipulateMode());
		_rightPressed = false;
		repaintInstrument();
		super.leftRelease(m);
	}

	@Override
	public void mouseDrag(MouseEvent m) {
		super.mouseDrag(m);
		Point2D.Double anchor = getActivePolygon().getAnchorTranslated();
		double scaleFactor = accessMapView().accessState().getPixelsPerCell();
		// Stays -1 when no zone holds the mouse; every real zone angle is between 0 and 315, so
		// the later test for a value of at least 0 separates the two cases.
		double mcLock = -1;
		// Zones sit at 0, 45, ..., 315 degrees, and the first zone that contains the mouse wins.
		for(double angle=0 ;angle<360 ;angle+=45) {
			double angleRad = Math.toRadians(angle);
			// Anchor, then rotation, then offset along x maps the origin to the zone centre; for
			// example, with the anchor at (10,10), an angle of 90 and an offset of 2 cells, _p2
			// becomes (10,12).
			_transform.setToIdentity();
			_transform.translate(anchor.getX(), anchor.getY());
			_transform.rotate(angleRad);
			double scaledOffset = _handleOffset/scaleFactor;
			_transform.translate(scaledOffset, 0);
			_instrument._p1.setLocation(0,0);
			_transform.transform(_instrument._p1, _instrument._p2);
			_handleCircle.setCenter(_instrument._p2.getX(), _instrument._p2.getY());
			_handleCircle.setRadius(_handleRadius/scaleFactor);
			if(_handleCircle.pointInside(_wMouseAt)) {
				mcLock = angle;
				break;
			}
		}
		double angleRad = 0;
		if(mcLock>=0)
			angleRad = Math.toRadians(mcLock);
		else
			angleRad = computeAngleFromMouse(_wMouseAt);
		applyRotation(angleRad);
		_dragging = true;
		repaintInstrument();
	}


	@Override
	public void draw(Graphics2D g2d) {
		AffineTransform atOld = g2d.getTransform();
		Stroke strokeOld = g2d.getStroke();
		Color colorOld = g2d.getColor();
		Point2D.Double anchor = getActivePolygon().getAnchorTranslated();
		Point2D.Double anchorView = accessMapView().mapFromWorldToView(anchor);
		if(!_rightPressed)
			drawHandle(g2d);
		// Translating by the anchor in view space and by the raw pixel offset puts the drawn zones
		// where mouseDrag's cell-scaled circles test them.
		g2d.translate(anchorView.getX(), anchorView.getY());
		for(double angle=0 ;angle<360 ;angle+=45) {
			AffineTransform at2 = g2d.getTransform();
			double angleRad = Math.toRadians(angle);
			g2d.rotate(angleRad);
			g2d.translate(_handleOffset, 0);
			g2d.setColor(_darkColorEdit);
			g2d.fill(_handleShape);
			g2d.setColor(_darkAntColor);
			g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
			g2d.draw(_handleShape);
			g2d.setColor(_lightAntColor);
			g2d.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
			g2d.draw(_handleShape);
			// Resetting to the per-zone start keeps rotations from piling up across the loop.
			g2d.setTransform(at2);
		}
		g2d.setTransform(atOld);
		g2d.setStroke(strokeOld);
		g2d.setColor(colorOld);
		super.draw(g2d);
	}

	@Override
	public boolean action(KeyStroke key) {
		// The base mode gets the key first; only if it declines does R switch back.
		if(super.action(key))
			return true;
		if(key.equals(HotKeys.ksTOGGLE_ROTATION)) {
			setMode(_instrument.getManipulateMode());
			return true;
		}
		return false;
	}

	/**
	 * The magnitude comes from computeAngleWithPoints at the anchor between the press point,
	 * mapped to world, and wMouse; the sign is flipped when the mouse lies on the negative side of
	 * the anchor-to-press line.
	 */
	private double computeAngleFromMouse(Point2D.Double wMouse) {
		Point2D.Double anchor = getActivePolygon().getAnchorTranslated();
		Point2D.Double mp = accessMapView().mapFromViewToWorld(_mousePressAt, true);
		double angle = MathUtilities.computeAngleWithPoints(anchor, mp, wMouse);
		int side = MathUtilities.whichSideOfLine(anchor, mp, wMouse);
		if(side<0)
			angle = -angle;
		return angle;
	}

	/**
	 * Does nothing without knots; otherwise rotates about getAnchorTranslation by composing
	 * translate, rotate and translate back, then hands the result to transformPoints.
	 */
	private void applyRotation(double angleRad) {
		if(_Tknots==null || _Tknots.isEmpty())
			return;
		Point2D anchorTranslation = getActivePolygon().getAnchorTranslation();
		_transform.setToIdentity();
		_transform.translate(anchorTranslation.getX(), anchorTranslation.getY());
		_transform.rotate(angleRad);
		_transform.translate(-anchorTranslation.getX(), -anchorTranslation.getY());
		transformPoints(_transform);
	}

	public String getName() {
		return "Rotate";
	}

}
