package com.lorbenix.jadvanced.modular.control;

import javax.swing.JInternalFrame;

/**
 * Frames act like desktop windows: the user may resize, iconify and maximize them.
 */
public class WindowsBehaviorControl extends AbstractBehaviorControl {
	public void addModule(String mapKey, JInternalFrame view) {
		view.setResizable(true);
		view.setIconifiable(true);
		view.setMaximizable(true);

		super.addModule(mapKey, view);
	}

	public String getMapKey() {
		return "Windows";
	}
}
