/*
 * Handle for calling methods on one connected client: each invokeClientMethod overload forwards
 * the statement to TransportServer under the stored client key. When trace logging is on, it logs
 * how long the call took.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class ServerToClientStub {
	private static final Logger LOG = Logger.getLogger(ServerToClientStub.class);

	private final TransportServer server;

	/**
	 * Fixed at construction, so every call through this stub targets the same client.
	 */
	private final ConnectionToClient.ClientKey clientKey;

	public ServerToClientStub(TransportServer server, ConnectionToClient.ClientKey clientKey) {
		this.server = server;
		this.clientKey = clientKey;
	}

	/**
	 * Uses the server defaults: a 20000 ms timeout, reconnect not disabled, timeouts not ignored.
	 * The finally block logs elapsed time whether the call returns or throws.
	 */
	protected final Object invokeClientMethod(RemoteStatement statement) throws TransportException, InvocationTargetException {
		final long start = System.currentTimeMillis();
		try {
			return this.server.invokeClientMethod(this.clientKey, statement);
		} finally {
			if (LOG.isTraceEnabled()) {
				LOG.trace("invokeClientMethod: " + statement + " in " + (System.currentTimeMillis() - start) + "ms");
			}
		}
	}

	protected final Object invokeClientMethod(RemoteStatement statement, long timeoutMillis) throws TransportException, InvocationTargetException {
		final long start = System.currentTimeMillis();
		try {
			return this.server.invokeClientMethod(this.clientKey, statement, timeoutMillis);
		} finally {
			if (LOG.isTraceEnabled()) {
				LOG.trace("invokeClientMethod: " + statement + " in " + (System.currentTimeMillis() - start) + "ms");
			}
		}
	}

	/**
	 * Both flags pass through the server unchanged to DispatchObject.invokeMethod.
	 */
	protected final Object invokeClientMethod(RemoteStatement statement, long timeoutMillis, boolean disableReconnect, boolean ignoreTimeouts) throws TransportException, InvocationTargetException {
		final long start = System.currentTimeMillis();
		try {
			return this.server.invokeClientMethod(this.clientKey, statement, timeoutMillis, disableReconnect, ignoreTimeouts);
		} finally {
			if (LOG.isTraceEnabled()) {
				LOG.trace("invokeClientMethod: " + statement + " in " + (System.currentTimeMillis() - start) + "ms");
			}
		}
	}
}
