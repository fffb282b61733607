package com.calsatro.transport.server;

import com.lorbenix.common.util.HasContent;

/**
 * Base of the object a TransportServer invokes the clients' requests on.
 */
public abstract class ClientToServerBridge {
	/**
	 * @return the key of the client whose request the current thread runs, or null outside of a
	 *         request (the server's dispatch threads carry the key as their content)
	 */
	public static ConnectionToClient.ClientKey getInvokingClient() {
		Thread thread = Thread.currentThread();
		if (thread instanceof HasContent) {
			return (ConnectionToClient.ClientKey) ((HasContent) thread).getContent();
		}
		return null;
	}
}
