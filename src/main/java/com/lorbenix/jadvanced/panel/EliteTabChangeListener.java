/*
 * Callback run before a tab switch; consuming its event vetoes it.
 */
package com.lorbenix.jadvanced.panel;

import java.util.EventListener;

public interface EliteTabChangeListener extends EventListener {
	void stateChanged(EliteTabChangeEvent event);
}
