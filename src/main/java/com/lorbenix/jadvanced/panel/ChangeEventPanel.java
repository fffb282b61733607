package com.lorbenix.jadvanced.panel;

import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel that tells its change listeners when its content changed.
 */
public class ChangeEventPanel extends JPanel {
	private final ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>(1);

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Each listener gets an event whose source is this panel. A copy is walked, so a listener may
	 * remove itself.
	 */
	protected void notifyChangeListeners() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : new ArrayList<ChangeListener>(changeListeners))
			listener.stateChanged(event);
	}
}
