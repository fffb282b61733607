package com.lorbenix.jadvanced.window;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Sizes and places windows on the screen, and lays out components at once.
 */
public final class WinUtil {
	private WinUtil() {
	}

	/**
	 * The usable area of the default screen, taskbars left out.
	 */
	private static Rectangle screenBounds() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	/**
	 * Centers the window on the default screen.
	 */
	public static void centerWindow(Window window) {
		Rectangle screen = screenBounds();
		window.setLocation(screen.x + (screen.width - window.getWidth()) / 2,
				screen.y + (screen.height - window.getHeight()) / 2);
	}

	/**
	 * Sizes the window to the given percent of the screen's width and height; 80 gives four
	 * fifths of each.
	 */
	public static void scaleWindowToScreen(Window window, int percent) {
		Rectangle screen = screenBounds();
		window.setSize(screen.width * percent / 100, screen.height * percent / 100);
	}

	/**
	 * Marks the component as needing layout and lays out its validate root now, instead of on a
	 * later event as revalidate would.
	 */
	public static void forceValidate(Component c) {
		c.invalidate();
		Component root = c;
		while (root.getParent() != null && !(root instanceof Container && ((Container) root).isValidateRoot()))
			root = root.getParent();
		root.validate();
	}
}
