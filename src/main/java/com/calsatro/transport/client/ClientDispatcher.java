package com.calsatro.transport.client;

import com.calsatro.transport.AbstractDispatcher;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.Connection;

/**
 * The client's dispatcher: runs the server's requests against the client's bridge and hands the
 * server's responses to the waiting bridges.
 */
public class ClientDispatcher extends AbstractDispatcher {
	public ClientDispatcher(Object clientBridge, ClientTransmitter transmitter, BridgeTable bridgeTable) {
		super("Client.Dispatcher", 10, 2, clientBridge, transmitter, bridgeTable);
	}

	protected void handleOther(Connection connection, int type, Object obj) {
		handleUnknown(obj);
	}
}
