package com.lorbenix.jadvanced.event;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A model that tells its change listeners when it changed. The listeners are not serialized.
 */
public class Changeling implements Serializable {
	private transient ArrayList<ChangeListener> changeListeners;

	public void addChangeListener(ChangeListener listener) {
		if (changeListeners == null)
			changeListeners = new ArrayList<ChangeListener>(1);
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		if (changeListeners != null)
			changeListeners.remove(listener);
	}

	/**
	 * Each listener gets an event whose source is this model.
	 */
	protected void notifyChangeListeners() {
		if (changeListeners == null)
			return;
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : new ArrayList<ChangeListener>(changeListeners))
			listener.stateChanged(event);
	}
}
