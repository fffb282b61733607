/*
 * Keeps internal frames from being dragged while the flag is off, by not passing the drag calls on
 * to DefaultDesktopManager; the flag may be changed at any time.
 */
package com.lorbenix.jadvanced.modular.control;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;

/**
 * A desktop manager whose frames can be kept from being dragged.
 */
public class ModuleDesktopManager extends DefaultDesktopManager {
	private boolean draggingEnabled;

	public ModuleDesktopManager(boolean draggingEnabled) {
		this.draggingEnabled = draggingEnabled;
	}

	public void setDraggingEnabled(boolean enabled) {
		this.draggingEnabled = enabled;
	}

	@Override
	public void beginDraggingFrame(JComponent f) {
		if (draggingEnabled)
			super.beginDraggingFrame(f);
	}

	/**
	 * Both drag calls check the flag, so turning it off during a drag leaves the frame where it
	 * stopped.
	 */
	@Override
	public void dragFrame(JComponent f, int newX, int newY) {
		if (draggingEnabled)
			super.dragFrame(f, newX, newY);
	}
}
