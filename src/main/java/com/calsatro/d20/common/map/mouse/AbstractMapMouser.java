/*
 * Base for map mouse handlers: it holds the map view and a default cursor, and requires draw for
 * painting onto the map. The _Override methods forward straight to the inherited press and release
 * handlers so callers can invoke them directly. activate and deactivate are empty hooks that
 * subclasses may fill.
 */
package com.calsatro.d20.common.map.mouse;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;
import com.lorbenix.common.control.Named;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public abstract class AbstractMapMouser extends EliteMouseAdapter implements MouseMotionListener, Named {
	/**
	 * Null; subclasses compare resolved coordinates against it to mean the mouse is over no
	 * location.
	 */
	public static final Point INACTIVE_LOCATION = null;

	private Cursor _defaultCursor;

	protected GenericMapView _mapView;


	public AbstractMapMouser(GenericMapView mapView, Cursor defaultCursor) {
		this._mapView = mapView;
		this._defaultCursor = defaultCursor;
	}

	public AbstractMapMouser(GenericMapView view) {
		// Without an explicit cursor, the standard default cursor is used.
		this(view, new Cursor(Cursor.DEFAULT_CURSOR));
	}

	protected final void setDefaultCursor(Cursor defaultCursor) {
		_defaultCursor = defaultCursor;
	}

	public Cursor getDefaultCursor() {
		return _defaultCursor;
	}

	public void activate() {
		//No logic by default
	}

	public void deactivate() {
		//No logic by default
	}

	public abstract void draw(Graphics2D g2, GenericMapView mapView);

	public void leftPressed_Override(MouseEvent e) {
		leftPressed(e);
	}

	public void rightPressed_Override(MouseEvent e) {
		rightPressed(e);
	}

	public void leftReleased_Override(MouseEvent e) {
		leftReleased(e);
	}

	public void rightReleased_Override(MouseEvent e) {
		rightReleased(e);
	}

	protected AbstractCreatureInPlay accessTargetCreature(Point coord) {
		// The map's creature is cast without a check, so any other type throws ClassCastException
		// here.
		return (AbstractCreatureInPlay) _mapView.accessMap().getCreature(coord);
	}

	protected final void assignDefaultAsCurrent() {
	}
}
