package com.calsatro.transport.server;

import com.calsatro.transport.AbstractTransmitter;
import com.calsatro.transport.CommonProperties;

/**
 * Writes the server's requests and responses to the client connections.
 */
final class ServerTransmitter extends AbstractTransmitter {
	protected ServerTransmitter() {
		super("Server.Transmitter", CommonProperties.getMaxServerTransmitterThreads(), CommonProperties.getMinServerTransmitterThreads());
	}
}
