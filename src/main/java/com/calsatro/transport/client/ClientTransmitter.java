/*
 * Sends queued DispatchObjects to the server. It handles ping, client-identification and logoff
 * items itself and hands every other object type to the superclass dispatch. Ping and logoff
 * failures are logged and the connection is closed, so no exception escapes the transmitter
 * thread.
 */
package com.calsatro.transport.client;

import com.calsatro.transport.AbstractTransmitter;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.DispatchObject;
import com.lorbenix.common.logging.LoggingManager;

public class ClientTransmitter extends AbstractTransmitter
{
	public ClientTransmitter()
	{
		super("Client.Transmitter", 1, 1);
	}

	private void sendPing(ConnectionToServer connection)
	{
		// The idle check runs again at send time, so a ping queued while traffic was flowing is
		// dropped. For example, with a 30000 ms interval and the last outgoing message 20000 ms
		// ago, no ping is sent.
		if (System.currentTimeMillis() - connection.getlastOutgoingTimestamp() > CommonProperties
				.getHeartbeatInterval())
		{
			try
			{
				connection.ping();
			}
			catch (Throwable error)
			{
				LoggingManager.warn(ClientTransmitter.class,
						"Error Sending Ping. Closing Connection.", error);
				// Any Throwable is caught here rather than propagated, so the transmitter keeps
				// serving later items.
				connection.close();
			}
		}
	}

	private void sendLogoff(ConnectionToServer connection)
	{
		try
		{
			connection.logoff();
		}
		catch (Throwable error)
		{
			LoggingManager.warn(ClientTransmitter.class, "Error Sending Logoff. Closing Connection.",
					error);
			connection.close();
		}
	}

	private void sendClientId(ConnectionToServer connection, ClientIdentification cid)
	{
		if (LoggingManager.isLoggingEnabled(ClientTransmitter.class, 10000))
		{
			LoggingManager.debug(ClientTransmitter.class, "Sending ClientID: " + cid.toString());
		}
		// Unlike ping and logoff, the identification goes through the generic transmitObject path
		// with no local error handling.
		this.transmitObject(connection, cid);
	}

	protected void dispatch(Object object)
	{
		// This cast assumes every queued item is a DispatchObject, and anything else throws
		// ClassCastException.
		DispatchObject dispatchObject = (DispatchObject) object;

		// Get the connection
		ConnectionToServer connection = (ConnectionToServer) dispatchObject.getConnection();

		// Dispatch
		Object out = dispatchObject.getObject();

		switch (dispatchObject.getObjectType())
		{
		case 3: // ping
			this.sendPing(connection);
			break;
		case 4: // client ID
			this.sendClientId(connection, (ClientIdentification) out);
			break;
		case 5: // logoff
			this.sendLogoff(connection);
			break;
		// Object types other than 3, 4 and 5 use the superclass behaviour.
		default:
			super.dispatch(object);
		}
	}
}
