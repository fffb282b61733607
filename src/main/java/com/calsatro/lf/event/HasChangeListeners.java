/*
 * Lets callers subscribe and unsubscribe Swing ChangeListeners, as MGWindowReadyPanel does.
 */
package com.calsatro.lf.event;

import javax.swing.event.ChangeListener;

public interface HasChangeListeners {
	void addChangeListener(ChangeListener listener);

	void removeChangeListener(ChangeListener listener);
}
