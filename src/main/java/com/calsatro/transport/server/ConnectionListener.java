package com.calsatro.transport.server;

import com.calsatro.transport.exceptions.AuthenticationException;

/**
 * Told by a TransportServer as clients connect, pass or fail authentication, and disconnect.
 */
public interface ConnectionListener {
	public void clientConnected(ConnectionToClient.ClientKey clientKey);

	public void clientAuthenticated(ConnectionToClient.ClientKey clientKey);

	public void clientFailedAuthentication(ConnectionToClient.ClientKey clientKey, AuthenticationException reason);

	public void clientDisconnected(ConnectionToClient.ClientKey clientKey);
}
