/*
 * Base live-connection provider for the DM side. It forwards hint requests to the DM and supplies
 * a default connection listener that only logs session invalidation and connection-status changes.
 * Subclasses replace the listener when they need to act on these events, as the downloads gump
 * does to close its marketplace dialog.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.d20.common.live.LiveConnectionProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.transport2.client.ConnectionListener;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;

public abstract class GMLive extends LiveConnectionProvider {

	private final DM dm;

	public GMLive(final DM dm) {
		this.dm = dm;
	}

	@Override
	public void triggerHint(String tag, Component focus) {
		dm.triggerHint(tag, focus);
	}

	@Override
	protected ConnectionListener buildConnectionListener() {
		return new DefaultConnector();
	}

	public static class DefaultConnector implements ConnectionListener {
		/**
		 * Protected so subclass connectors can show the same text to the user.
		 */
		protected static final String MSG_DISCONNECT = "Disconnected due to inactivity.";

		@Override
		public void sessionInvalidated() {
			LoggingManager.info(DefaultConnector.class, MSG_DISCONNECT);
		}

		@Override
		public void updateConnectionStatus(final boolean isConnected) {
			LoggingManager.info(DefaultConnector.class, "^%^%^% isConnected: " + isConnected + "  %^%^%^");
		}
	}
}
