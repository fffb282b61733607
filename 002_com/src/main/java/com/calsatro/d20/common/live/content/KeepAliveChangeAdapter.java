/*
 * A Swing change listener that answers every state change by calling the wrapper's keepAlive and
 * ignores the event's contents.
 */
package com.calsatro.d20.common.live.content;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class KeepAliveChangeAdapter implements ChangeListener {

	private final ManageMarketplaceWRP wrp;

	KeepAliveChangeAdapter( ManageMarketplaceWRP wrp) {
		this.wrp = wrp;
	}

	@Override
	public void stateChanged(ChangeEvent ignore) {
		this.wrp.keepAlive();
	}
}
