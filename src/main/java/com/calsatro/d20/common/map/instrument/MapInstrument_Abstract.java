package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.map.GenericMapView;
import com.lorbenix.common.control.Named;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * A tool of the map view (mover, ruler, painter, template, ...). The map console hands it the
 * mouse and key input while it is current, and the map view lets it draw on top.
 */
public abstract class MapInstrument_Abstract implements Named {

	public abstract void leftPressed(MouseEvent e);

	public abstract void leftReleased(MouseEvent e);

	public abstract void rightPressed(MouseEvent e);

	public abstract void rightReleased(MouseEvent e);

	public abstract void mouseMoved(MouseEvent e);

	public abstract void mouseDragged(MouseEvent e);

	/**
	 * Does nothing unless the instrument uses the wheel; the map view zooms either way.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
	}

	/**
	 * @return true when the instrument consumed the key; by default it takes none.
	 */
	public boolean interceptKeystroke(KeyEvent e) {
		return false;
	}

	public abstract void draw(Graphics2D g2, GenericMapView mapView);

	/**
	 * Stops whatever the instrument is in the middle of.
	 *
	 * @return false when it could not be cancelled.
	 */
	public abstract boolean cancel();
}
