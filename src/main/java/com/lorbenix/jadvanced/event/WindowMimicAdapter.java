package com.lorbenix.jadvanced.event;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Makes a window follow the one it listens to: iconified and restored with it, and disposed
 * once it closed.
 */
public class WindowMimicAdapter extends WindowAdapter {
	private final Window mimic;

	public WindowMimicAdapter(Window mimic) {
		this.mimic = mimic;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		mimic.dispose();
	}

	@Override
	public void windowIconified(WindowEvent e) {
		if (mimic instanceof Frame)
			((Frame) mimic).setExtendedState(Frame.ICONIFIED);
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		if (mimic instanceof Frame)
			((Frame) mimic).setExtendedState(Frame.NORMAL);
	}
}
