/*
 * Stand-in for TuioFX's GestureHandler (TuioFX is not to be had). JavaFX's own touch support makes
 * the zoom, scroll and rotate gestures, so this holds only its configuration.
 */
package org.tuiofx.internal.base;

import org.tuiofx.Configuration;

public final class GestureHandler {
	private final Configuration config;

	public GestureHandler(Configuration config) {
		this.config = config;
	}
}
