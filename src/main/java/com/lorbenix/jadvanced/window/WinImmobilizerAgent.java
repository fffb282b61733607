package com.lorbenix.jadvanced.window;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps a component at one location: whenever it is moved, it is put back.
 */
public class WinImmobilizerAgent extends ComponentAdapter {
	private final Point location;

	public WinImmobilizerAgent(Point location) {
		this.location = new Point(location);
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		Component c = e.getComponent();
		if (!location.equals(c.getLocation()))
			c.setLocation(location);
	}
}
