package com.calsatro.userdb.communications.transport;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * What anyone connected to the online service may call, logged on or not.
 */
public interface AnonymousTransport {
	/**
	 * Keeps the connection and the session alive.
	 */
	public void ping() throws TransportException;
}
