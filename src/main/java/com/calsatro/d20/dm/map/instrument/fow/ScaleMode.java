/*
 * Scales the active polygon's _Tknots about its anchor, using the world distance from the anchor
 * to the mouse as the factor on every drag. A left release keeps the result and returns to
 * manipulate mode. A right release first applies factor 1. The S key also returns to manipulate
 * mode once the base mode has declined it.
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

final class ScaleMode
extends TransformBaseMode {

	ScaleMode(MapInstrument_FogOfWar mapInstrument_fogOfWar) {
		super(mapInstrument_fogOfWar);
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder intro) {
		intro.append("Drag handle towards or away from center.").br();
		intro.append("On release Scale Mode will exit.");
		intro.ulOn();
		intro.li().append("<b><font color=#F7FE2E>S</font></b> - Return to Manipulate Mode.");
		intro.ulOff();
	}

	@Override
	public void exit() {
		super.exit();
	}

	@Override
	public void leftPress(MouseEvent m) {
		super.leftPress(m);
	}

	@Override
	public void rightRelease(MouseEvent m) {
		super.rightRelease(m);
		// Factor 1 gives an identity scale about the anchor before the mode switch.
		applyScale(1.0);
		setMode(_instrument.getManipulateMode());
		repaintInstrument();
	}

	@Override
	public void leftRelease(MouseEvent m) {
		// The mode switch and repaint happen before the base release handling runs.
		setMode(_instrument.getManipulateMode());
		repaintInstrument();
		super.leftRelease(m);
	}

	@Override
	public void mouseDrag(MouseEvent m) {
		super.mouseDrag(m);
		// The factor is the raw distance, so a mouse 1 unit from the anchor gives 1 and 2 units
		// gives 2; a mouse on the anchor gives 0, which maps every knot onto the pivot.
		applyScale(distanceFromAnchor(_wMouseAt));
		_dragging = true;
		repaintInstrument();
	}

	@Override
	public void draw(Graphics2D g2d) {
		AffineTransform atOld = g2d.getTransform();
		Stroke strokeOld = g2d.getStroke();
		Color colorOld = g2d.getColor();
		// Graphics state is saved before drawHandle and restored after it, so super.draw starts
		// clean.
		drawHandle(g2d);
		g2d.setTransform(atOld);
		g2d.setStroke(strokeOld);
		g2d.setColor(colorOld);
		super.draw(g2d);
	}

	@Override
	public boolean action(KeyStroke key) {
		if(super.action(key))
			return true;
		if(key.equals(HotKeys.ksTOGGLE_SCALE)) {
			setMode(_instrument.getManipulateMode());
			return true;
		}
		return false;
	}

	private double distanceFromAnchor(Point2D.Double wpoint) {
		Point2D.Double anchor = getActivePolygon().getAnchorTranslated();
		return MathUtilities.distanceBetweenTwoPoints(anchor, wpoint);
	}

	/**
	 * The anchor translation is the fixed point: with the pivot at (4,4) and a factor of 2, a knot
	 * at (5,4) maps to (6,4).
	 */
	private void applyScale(double factor) {
		if(_Tknots==null || _Tknots.isEmpty())
			return;
		Point2D anchorTranslation = getActivePolygon().getAnchorTranslation();
		_transform.setToIdentity();
		_transform.translate(anchorTranslation.getX(), anchorTranslation.getY());
		_transform.scale(factor, factor);
		_transform.translate(-anchorTranslation.getX(), -anchorTranslation.getY());
		transformPoints(_transform);
	}

	public String getName() {
		return "Scale";
	}

}
