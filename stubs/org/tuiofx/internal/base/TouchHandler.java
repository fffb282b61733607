/*
 * Stand-in for TuioFX's TouchHandler (TuioFX is not to be had). JavaFX delivers touch events by
 * itself, so this holds only the parts it was built from.
 */
package org.tuiofx.internal.base;

import org.tuiofx.Configuration;

public final class TouchHandler {
	private final GestureHandler gestures;
	private final TargetSelection targets;
	private final CoordinatesMapping mapping;
	private final Configuration config;

	public TouchHandler(GestureHandler gestures, TargetSelection targets, CoordinatesMapping mapping, Configuration config) {
		this.gestures = gestures;
		this.targets = targets;
		this.mapping = mapping;
		this.config = config;
	}
}
