package com.calsatro.d20server.client;

import java.net.InetSocketAddress;

/**
 * Tells where the online service listens: the host in the system property d20ServerHostOverride
 * and the port in d20ServerPortOverride. The vendor's own service can't be reached from here, so
 * without them it is looked for on this machine, at the service's port 8034.
 */
public class ServerLocatorImpl {
	public static final String HOST_PROPERTY = "d20ServerHostOverride";
	public static final String PORT_PROPERTY = "d20ServerPortOverride";

	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 8034;

	public InetSocketAddress locateServer() {
		String host = System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
		String port = System.getProperty(PORT_PROPERTY);
		return InetSocketAddress.createUnresolved(host, port == null ? DEFAULT_PORT : Integer.parseInt(port.trim()));
	}
}
