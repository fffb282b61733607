package com.calsatro.transport.server;

import com.calsatro.transport.exceptions.AuthenticationException;

import java.io.Serializable;

/**
 * Decides whether a client that has sent its identification may use the server.
 */
public interface ClientAuthenticator {
	/**
	 * @throws AuthenticationException to refuse the client; the message goes back to it.
	 */
	public void authenticateClient(String hostAddress, int port, Serializable clientID) throws AuthenticationException;
}
