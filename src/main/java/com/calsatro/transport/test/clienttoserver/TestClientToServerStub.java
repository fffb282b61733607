/*
 * Client-side proxy for TestInterface. Each method packs its name, parameter types and arguments
 * into a RemoteStatement and sends it through the inherited invokeServerMethod. Transport failures
 * reach the caller as TransportException. An InvocationTargetException carries what the server
 * method threw and is handled per method.
 */
package com.calsatro.transport.test.clienttoserver;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.client.ClientToServerStub;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.lang.reflect.InvocationTargetException;

public class TestClientToServerStub extends ClientToServerStub implements TestInterface {

	public TestClientToServerStub(TransportClient client) {
		super(client);
	}

	/**
	 * @see com.calsatro.transport.test.clienttoserver.TestInterface#voidMethod(String)
	 */
	public void voidMethod(String annotation) throws TransportException{
		try{
			// The name and Class array must match the server method's signature for the call to
			// reach voidMethod(String).
			RemoteStatement statement = new RemoteStatement(
					"voidMethod",
					new Class[]{String.class},
					new Object[]{annotation});
			invokeServerMethod(statement);
		} catch (InvocationTargetException ite){
			// voidMethod declares no checked exception, so a server-side failure here is only
			// logged.
			LoggingManager.severe(TestClientToServerStub.class, "voidMethod threw an impossible exception", ite);
		}
	}

	/**
	 * @see com.calsatro.transport.test.clienttoserver.TestInterface#responseMethod(String)
	 */
	public String responseMethod(String input) throws TransportException{
		try{
			RemoteStatement statement = new RemoteStatement(
					"responseMethod",
					new Class[]{String.class},
					new Object[]{input});
			// The cast relies on the server returning a String for responseMethod.
			return (String) invokeServerMethod(statement);
		} catch (InvocationTargetException ite){
			LoggingManager.severe(TestClientToServerStub.class, "responseMethod threw an impossible exception", ite);
		}
		// Reached only when the server method threw, in which case the caller gets null.
		return null;
	}

	/**
	 * @see com.calsatro.transport.test.clienttoserver.TestInterface#exceptionMethod(String)
	 */
	public void exceptionMethod(String input) throws TransportException, Exception{
		try{
			RemoteStatement statement = new RemoteStatement(
					"exceptionMethod",
					new Class[]{String.class},
					new Object[]{input});
			invokeServerMethod(statement);
		} catch (InvocationTargetException ite){
			// The server's exception is unwrapped and rethrown, so the caller sees it as if it
			// were thrown locally. A cause that is not an Exception, such as an Error, is logged
			// instead and the method returns normally.
			Throwable t = ite.getCause();
			if(t instanceof Exception)
				throw (Exception) t;
			else
				LoggingManager.severe(TestClientToServerStub.class, "exceptionMethod threw an impossible exception", t);
		}
	}
}
