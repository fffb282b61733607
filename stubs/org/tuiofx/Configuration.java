/*
 * Stand-in for TuioFX's Configuration (TuioFX is not to be had): the settings of a touch scene;
 * only the debug setting is asked for.
 */
package org.tuiofx;

public final class Configuration {
	private final boolean debugMode;

	private Configuration(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public static Configuration debug() {
		return new Configuration(true);
	}

	public boolean isDebugModeEnabled() {
		return this.debugMode;
	}
}
