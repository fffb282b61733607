package com.calsatro.d20.dm.console.createmap;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * A mouse event on the map preview, with whether it fell on the map rectangle of the preview's
 * current Calcs.
 */
final class MouserData {
	final MouseEvent _event;
	final Point _point;
	final boolean _within;

	MouserData(final Calcs calcs, final MouseEvent e) {
		_event = e;
		_point = e.getPoint();
		_within = calcs.isWithin(_point);
	}
}
