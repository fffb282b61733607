/*
 * Stand-in for TuioFX's TargetSelection (TuioFX is not to be had). JavaFX picks the node a touch
 * lands on by itself, so this holds only its scene and configuration.
 */
package org.tuiofx.internal.base;

import javafx.scene.Scene;

import org.tuiofx.Configuration;

public final class TargetSelection {
	private final Scene scene;
	private final Configuration config;

	public TargetSelection(Scene scene, Configuration config) {
		this.scene = scene;
		this.config = config;
	}
}
