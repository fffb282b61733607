/*
 * Connection provider for the command-line tools. Its callbacks only log session invalidation,
 * connection status changes and new license purchases, and it ignores hint requests.
 * buildConnectionListener supplies the logging listener that the base class uses.
 */
package com.calsatro.d20.backerkit;

import com.calsatro.d20.common.live.LiveConnectionProvider;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.transport2.client.ConnectionListener;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.awt.Component;

import org.apache.log4j.Logger;

final class BackerKitLive extends LiveConnectionProvider {

	private static final Logger LOG = Logger.getLogger(BackerKitLive.class);
	
	@Override
	protected ConnectionListener buildConnectionListener() {
		return new Connector();
	}

	/**
	 * Logs only; it never reconnects or stops the run when the session drops.
	 */
	private class Connector implements ConnectionListener{
		@Override
		public void sessionInvalidated() {
			LOG.info("Disconnected due to inactivity.");
		}

		@Override
		public void updateConnectionStatus(boolean isConnected) {
			LOG.debug("isConnected: " + isConnected);
		}
	}

	@Override
	public void handleNewLicensePurchased(LicenseDetails ld) throws TransportException {
		LOG.info("New License Purchased: " + ld);
	}

	@Override
	public void triggerHint(String key, Component comp) {
		// noop
	}
	
}
