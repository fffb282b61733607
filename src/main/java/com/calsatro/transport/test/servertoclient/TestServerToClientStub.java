/*
 * Server-side proxy for one client's TestInterface, built from the server and a client key that it
 * passes to its superclass. Each method builds a RemoteStatement from its name, parameter types
 * and arguments and sends it with the inherited invokeClientMethod. An InvocationTargetException
 * carries what the client's method threw; only exceptionMethod passes that on to its caller, while
 * the others log it.
 */
package com.calsatro.transport.test.servertoclient;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.ServerToClientStub;
import com.calsatro.transport.server.TransportServer;
import com.lorbenix.common.logging.LoggingManager;

import java.lang.reflect.InvocationTargetException;

public class TestServerToClientStub extends ServerToClientStub implements TestInterface {

	public TestServerToClientStub(TransportServer server, ConnectionToClient.ClientKey clientKey) {
		super(server, clientKey);
	}

	/**
	 * @see com.calsatro.transport.test.servertoclient.TestInterface#voidMethod(String)
	 */
	public void voidMethod(String annotation) throws TransportException{
		try{
			// Parameter types are sent with the name so the client side can select
			// voidMethod(String).
			RemoteStatement statement = new RemoteStatement(
					"voidMethod",
					new Class[]{String.class},
					new Object[]{annotation});
			invokeClientMethod(statement);
		} catch (InvocationTargetException ite){
			LoggingManager.severe(TestServerToClientStub.class, "voidMethod threw an impossible exception", ite);
		}
	}

	/**
	 * @see com.calsatro.transport.test.servertoclient.TestInterface#responseMethod(String)
	 */
	public String responseMethod(String input) throws TransportException{
		try{
			RemoteStatement statement = new RemoteStatement(
					"responseMethod",
					new Class[]{String.class},
					new Object[]{input});
			// The cast follows responseMethod's declared String return type.
			return (String) invokeClientMethod(statement);
		} catch (InvocationTargetException ite){
			LoggingManager.severe(TestServerToClientStub.class, "responseMethod threw an impossible exception", ite);
		}
		// Returned only when the client method threw, after it has been logged.
		return null;
	}

	/**
	 * @see com.calsatro.transport.test.servertoclient.TestInterface#exceptionMethod(String)
	 */
	public void exceptionMethod(String input) throws TransportException, Exception{
		try{
			RemoteStatement statement = new RemoteStatement(
					"exceptionMethod",
					new Class[]{String.class},
					new Object[]{input});
			invokeClientMethod(statement);
		} catch (InvocationTargetException ite){
			// Unwrapping hands the caller the client's own exception. A cause that is not an
			// Exception is logged, and the call then returns normally.
			Throwable t = ite.getCause();
			if(t instanceof Exception)
				throw (Exception) t;
			else
				LoggingManager.severe(TestServerToClientStub.class, "exceptionMethod threw an impossible exception", t);
		}
	}
}
