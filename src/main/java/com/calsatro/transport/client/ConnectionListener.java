package com.calsatro.transport.client;

/**
 * Told by a TransportClient when its connection to the server is made (and authenticated) or lost.
 */
public interface ConnectionListener {
	public void updateConnectionStatus(boolean isConnected);
}
