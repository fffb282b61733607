/*
 * Scales the active fog-of-war polygon about its anchor while dragging. The world distance from
 * the anchor to the mouse is used as a uniform factor on the knots copied into the base class's
 * _Tknots preview. Releasing either button returns to manipulate mode, and a right release first
 * restores the unscaled preview.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.lf.HTMLBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.KeyStroke;

final class ScaleMode extends TransformBaseMode {

	ScaleMode(MapInstrument_FogOfWar instrument) {
		super(instrument);
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder hb) {
		hb.append("Drag handle towards or away from center.").br();
		hb.append("On release Scale Mode will exit.");
		hb.ulOn();
		hb.li().append("<b><font color=#F7FE2E>S</font></b> - Return to Manipulate Mode.");
		hb.ulOff();
	}

	public String getName() {
		return "Scale";
	}

	@Override
	public void exit() {
		super.exit();
	}

	@Override
	public void leftPress(MouseEvent e) {
		super.leftPress(e);
	}

	@Override
	public void rightRelease(MouseEvent e) {
		super.rightRelease(e);
		// A factor of 1 is the identity, writing the original knot positions back into _Tknots.
		applyTransform(1.0);
		setMode(_instrument.getManipulateMode());
		repaintInstrument();
	}

	@Override
	public void leftRelease(MouseEvent e) {
		setMode(_instrument.getManipulateMode());
		repaintInstrument();
		super.leftRelease(e);
	}

	@Override
	public void mouseDrag(MouseEvent e) {
		super.mouseDrag(e);
		// The distance itself is the factor, not a ratio to the press distance: a mouse 3 world
		// units from the anchor puts every knot 3 times as far from it, and 0.5 units halves them.
		double dist = distanceToMouse(_wMouseAt);
		applyTransform(dist);
		this._dragging = true;
		repaintInstrument();
	}

	@Override
	public void draw(Graphics2D g) {
		AffineTransform oldTransform = g.getTransform();
		Stroke oldStroke = g.getStroke();
		Color oldColor = g.getColor();
		// Draws the anchor marker, plus the line to the last mouse point while dragging.
		drawHandle(g);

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

		if (keyStroke.equals(HotKeys.ksTOGGLE_SCALE)) {
			// exit scale mode
			setMode(_instrument.getManipulateMode());
			return true;
		}

		return false;
	}

	private double distanceToMouse(final Point2D.Double wCurrentMouseAt) {
		Point2D.Double wAnchor = getActivePolygon().getAnchorTranslated();
		return MathUtilities.distanceBetweenTwoPoints(wAnchor, wCurrentMouseAt);
	}

	private void applyTransform(final double scale) {
		// Does nothing before a left press copies the knots or after leftRelease empties the list.
		if (_Tknots == null) {
			return;
		}

		if (_Tknots.isEmpty()) {
			return;
		}

		Point2D wAnchor = getActivePolygon().getAnchorTranslation();
		_transform.setToIdentity();
		_transform.translate(wAnchor.getX(), wAnchor.getY());
		// Translating, scaling, then translating back keeps the anchor fixed while other points
		// slide along rays from it.
		_transform.scale(scale, scale);
		_transform.translate(-wAnchor.getX(), -wAnchor.getY());
		transformPoints(_transform);
	}

}
