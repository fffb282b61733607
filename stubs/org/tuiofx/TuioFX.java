/*
 * Stand-in for TuioFX (TuioFX is not to be had): turns on JavaFX's own touch support, which then
 * delivers the touch, zoom, scroll and rotate events of a touch screen.
 */
package org.tuiofx;

public final class TuioFX {
	private TuioFX() {
	}

	public static void enableJavaFXTouchProperties() {
		System.setProperty("com.sun.javafx.touch", "true");
		System.setProperty("com.sun.javafx.multiTouch", "true");
		System.setProperty("com.sun.javafx.virtualKeyboard", "none");
	}
}
