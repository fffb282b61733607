/*
 * Sends the DM map view's current focus and zoom through the DM's channels with refocusMap, as a
 * BlockerControl task that starts itself in the constructor; with no map open it only logs a
 * warning.
 */
package com.calsatro.d20.dm.menu.map;

import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.lorbenix.common.logging.LoggingManager;

public class SynchronizePlayerMapFocusTask extends BlockerControl {
	private final DM dm;

	public SynchronizePlayerMapFocusTask(DM host) {
		super("RecenterPlayersTask", "Synchronizing...", host.accessAppBlockerView(), false);
		this.dm = host;
		// dm is assigned before startThread so that work(), which reads it, finds the field
		// already set.
		startThread();
	}

	@Override
	protected void work() {
		GenericMapView view = this.dm.accessMapView();
		if (view.hasMap()) {
			GenericMapViewState state = view.accessState();
			this.dm.accessChannels().refocusMap(state.getFocus(),state.getZoom());
		} else {
			LoggingManager.warn(SynchronizePlayerMapFocusTask.class, "Map unexpectedly not open");
		}
	}
}
