package com.calsatro.transport2.client;

/**
 * Told by a TransportClient when its connection to the server is made or lost.
 */
public interface ConnectionListener {
	/**
	 * The server ended the connection, and with it the session (the user is no longer logged on).
	 */
	public void sessionInvalidated();

	public void updateConnectionStatus(boolean isConnected);
}
