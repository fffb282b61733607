package com.calsatro.transport.server;

import com.calsatro.transport.AbstractDispatcher;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.Connection;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.Response;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.util.HasContent;

import java.io.Serializable;

/**
 * The dispatcher on which the server does authentication
 * and dispatching of incoming objects.
 * 
 */
final class ServerDispatcher extends AbstractDispatcher
{
	private static final Object _AUTH_LOCK = new Object();
	
	private TransportServer _server;
	private ClientAuthenticator _authenticator;
	
	protected ServerDispatcher(TransportServer server, ClientAuthenticator authenticator, 
			Object serverBridge, ServerTransmitter transmitter, BridgeTable bridgeTable)
	{
		super("Server.Dispatcher", 
				15,
				3,
				serverBridge, transmitter, bridgeTable);
		
		_server = server;	
		_authenticator = authenticator;
	}
	
	private void authenticate(ConnectionToClient connection, ClientIdentification clientID)
	{
		ConnectionToClient.ClientKey clientKey = connection.getKey();
		String hostAddress = clientKey.getHostAddress();
		int port = clientKey.getPort();
		
		Serializable realClientID = null;
		
		try {
			realClientID = clientID.getClientID();
		}
		catch(Exception e)
		{
			AuthenticationException authEx = new AuthenticationException("Failed to decode ClientIdentification", e);
			Response response = new Response.ExceptionResponse(clientID.getRequestNumber(), authEx);
			transmit(new DispatchObject(connection, response));
			_server.clientFailedAuthentication(clientKey, authEx);
			// Sleep 3 secs before closing the connection,
			// so that the client has a chance to receive the response
			try { Thread.currentThread().sleep(3000); } catch(Exception ex) {}
			connection.close();
			return;
		}
		
		// Now that realClientID has been given, store it in the ConnectionToClient
		// This will be used for logging, etc...
		connection.associateClientID(realClientID);
		
		AuthenticationException authEx = null;

		// Authenticate clients one at a time
		synchronized (_AUTH_LOCK)
		{
			try	{
				_authenticator.authenticateClient(hostAddress, port, realClientID);
			}
			catch(AuthenticationException authExc) {
				authEx = authExc;
			}
			catch(Throwable t)
			{
				LoggingManager.warn(ServerDispatcher.class, "Server.Dispatcher error authenticating client", t);
				authEx = new AuthenticationException("Authentication failed. Internal Server Error.", t);
			}
			
			if(authEx == null)
			{
				Response response = new Response(clientID.getRequestNumber());
				transmit(new DispatchObject(connection, response));
				_server.clientAuthenticated(clientKey);
			}
			else
			{
				Response response = new Response.ExceptionResponse(clientID.getRequestNumber(), authEx);
				transmit(new DispatchObject(connection, response));
				_server.clientFailedAuthentication(clientKey, authEx);
			}
		}
		
		if(authEx != null)
		{
			// Sleep 3 secs before closing the connection,
			// so that the client has a chance to receive the response
			try { Thread.currentThread().sleep(3000); } catch(Exception ex) {}
			connection.close();
		}
	}
	
	protected void handleOther(Connection connection, int requestType, Object obj)
	{
		switch(requestType)
		{
		// 4 is the identification request
		case 4:
			authenticate((ConnectionToClient)connection, (ClientIdentification)obj);
			break;
		default:
			handleUnknown(obj);
		}
	}
	
	protected void dispatch(Object obj)
	{
		Thread t = Thread.currentThread();
		if(t instanceof HasContent == false)
			throw new IllegalStateException("Server.Dispatcher dispatch threads do not support setting content");
		
		HasContent hasContent = (HasContent)t;
		ConnectionToClient connection = (ConnectionToClient)((DispatchObject)obj).getConnection();
		hasContent.setContent(connection.getKey());
		try	{
			super.dispatch(obj);
		}
		finally { hasContent.setContent(null); }
	}
}
