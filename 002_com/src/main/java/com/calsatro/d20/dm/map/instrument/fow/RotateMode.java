/*
 * Rotates the active fog-of-war polygon about its anchor while the mouse drags. Each drag picks an
 * angle and writes the rotated knots into the base class's _Tknots preview. The angle snaps to one
 * of eight 45-degree handle circles drawn a fixed screen distance from the anchor, or else is
 * measured freely from the press point. Releasing either button returns to manipulate mode.
 * _transform is shared scratch state, reused by both the snap hit test and the rotation itself.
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

final class RotateMode extends TransformBaseMode {

	/**
	 * Hides the drag handle in draw; it is set on right press and cleared on left press, on either
	 * release, and on exit.
	 */
	private boolean _rightPressed = false;
	private Shape _handleShape = null;
	private Circle _handleCircle = null;
	
	/**
	 * Offset and radius are in screen pixels: mouseDrag divides them by pixels-per-cell to
	 * hit-test in world units, while draw uses them directly after translating to the screen
	 * anchor.
	 */
	private final float _handleOffset = 1.0f * 100;
	private final float _handleRadius = 15;

	RotateMode(MapInstrument_FogOfWar instrument) {
		super(instrument);
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder hb) {
		hb.append("Drag handle around center to rotate.").br();
		hb.append("Dashed outline circles are fixed-rotation zones.").br();
		hb.append("On release Rotate Mode will exit.");
		hb.ulOn();
		hb.li().append("<b><font color=#F7FE2E>R</font></b> - Return to Manipulate Mode.");
		hb.ulOff();
	}

	public String getName() {
		return "Rotate";
	}

	@Override
	public void enter() {
		float r = _handleRadius;
		// Centred on the origin so draw can place each copy by translating the graphics context to
		// a snap position.
		_handleShape = new Ellipse2D.Float(-r, -r, r * 2, r * 2);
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
	public void rightPress(MouseEvent e) {
		_rightPressed = true;
		super.rightPress(e);
	}

	@Override
	public void leftPress(MouseEvent e) {
		_rightPressed = false;
		super.leftPress(e);
	}

	@Override
	public void rightRelease(MouseEvent e) {
		super.rightRelease(e);
		// A zero angle is the identity, so this writes the untouched knot positions back into
		// _Tknots and drops the rotation preview before leaving the mode.
		applyTransform(0.0);
		_rightPressed = false;
		setMode(_instrument.getManipulateMode());
		repaintInstrument();
	}

	@Override
	public void leftRelease(MouseEvent e) {
		setMode(_instrument.getManipulateMode());
		_rightPressed = false;
		repaintInstrument();
		super.leftRelease(e);
	}

	@Override
	public void mouseDrag(MouseEvent e) {
		super.mouseDrag(e);
		Point2D.Double wAnchorReal = getActivePolygon().getAnchorTranslated();
		double ppc = accessMapView().accessState().getPixelsPerCell();

		// -1 means no snap handle was hit; real snap angles run from 0 to 315.
		double oldAngleTouched = -1.0;
		for (double tmpAngleTouched = 0.0; tmpAngleTouched < 360.0; tmpAngleTouched += 45.0) {
			double tmpAngleTouchedRadian = Math.toRadians(tmpAngleTouched);
			_transform.setToIdentity();
			_transform.translate(wAnchorReal.getX(), wAnchorReal.getY());
			_transform.rotate(tmpAngleTouchedRadian);
			// Example: at 50 pixels per cell the handle sits 100 / 50 = 2 world units from the
			// anchor, with a hit radius of 15 / 50 = 0.3.
			_transform.translate(_handleOffset / ppc, 0.0);
			_instrument._p1.setLocation(0.0, 0.0);
			_transform.transform(_instrument._p1, _instrument._p2);
			_handleCircle.setCenter(_instrument._p2.getX(), _instrument._p2.getY());
			_handleCircle.setRadius(_handleRadius / ppc);
			// The first handle, in angle order, that contains the mouse wins, and its angle
			// replaces the free angle.
			if (_handleCircle.pointInside(_wMouseAt)) {
				oldAngleTouched = tmpAngleTouched;
				break;
			}
		}

		double varAngle = 0.0;
		if (oldAngleTouched >= 0.0) {
			// update only if angled snap is touched
			varAngle = Math.toRadians(oldAngleTouched);
		} else {
			// update while floating free
			varAngle = angleToMouse(_wMouseAt);
		}

		applyTransform(varAngle);
		this._dragging = true;
		repaintInstrument();
	}

	@Override
	public void draw(Graphics2D g) {
		AffineTransform oldTransform = g.getTransform();
		Stroke oldStroke = g.getStroke();
		Color oldColor = g.getColor();

		Point2D.Double wAnchorReal = getActivePolygon().getAnchorTranslated();

		Point2D.Double sAnchor = accessMapView().mapFromWorldToView(wAnchorReal);

		if (!_rightPressed) {
			drawHandle(g);
		}

		g.translate(sAnchor.getX(), sAnchor.getY());
		// Eight handles, one per 45 degrees, matching the angles hit-tested in mouseDrag.
		for (double a = 0.0; a < 360.0; a += 45.0) {
			AffineTransform mark = g.getTransform();
			double aRadians = Math.toRadians(a);
			g.rotate(aRadians);
			g.translate(_handleOffset, 0.0);
			g.setColor(_darkColorEdit);
			g.fill(_handleShape);

			g.setColor(_darkAntColor);
			g.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
			g.draw(_handleShape);

			g.setColor(_lightAntColor);
			g.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
			g.draw(_handleShape);

			// Restores the anchor-translated transform so each handle rotates from the anchor
			// instead of from the previous handle.
			g.setTransform(mark);
		}

		g.setTransform(oldTransform);
		g.setStroke(oldStroke);
		g.setColor(oldColor);
		super.draw(g);
	}

	@Override
	public boolean action(KeyStroke keyStroke) {
		if (super.action(keyStroke)) {
			return true;
		}

		if (keyStroke.equals(HotKeys.ksTOGGLE_ROTATION)) {
			// exit rotate mode
			setMode(_instrument.getManipulateMode());
			return true;
		}

		return false;
	}

	/**
	 * Gets the unsigned angle between the anchor-to-press ray and the anchor-to-mouse ray, then
	 * negates it when the mouse lies on the negative side of the press line, which gives the
	 * rotation its direction.
	 */
	private double angleToMouse(final Point2D.Double wMouseAt) {
		Point2D.Double wAnchorReal = getActivePolygon().getAnchorTranslated();
		// _mousePressAt is in view coordinates, so it is mapped to world space before being
		// compared with the world-space mouse.
		Point2D.Double wMousePressPointReal = accessMapView().mapFromViewToWorld(_mousePressAt, true);

		double varAngle = MathUtilities.computeAngleWithPoints(wAnchorReal, wMousePressPointReal, wMouseAt);

		int side = MathUtilities.whichSideOfLine(wAnchorReal, wMousePressPointReal, wMouseAt);
		if (side < 0) {
			varAngle = -varAngle;
		}

		return varAngle;
	}

	private void applyTransform(final double varAngle) {
		// Before a left press, or after leftRelease empties the list, there is no preview to
		// update, so the call does nothing.
		if (_Tknots == null) {
			return;
		}

		if (_Tknots.isEmpty()) {
			return;
		}

		Point2D wAnchor = getActivePolygon().getAnchorTranslation();
		_transform.setToIdentity(); // r = m
		_transform.translate(wAnchor.getX(), wAnchor.getY()); // r = m * tAnchor
		_transform.rotate(varAngle); // r = m * tAnchor * rSnap
		_transform.translate(-wAnchor.getX(), -wAnchor.getY()); // r = m *
																// tAnchor *
																// rSnap *
																// tReAnchor
		transformPoints(_transform);
	}

}
