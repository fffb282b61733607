/*
 * Server-side test implementation of TestInterface that clients reach through the transport. Each
 * method prints the invoking client's key with its argument; responseMethod returns a value and
 * exceptionMethod throws on every call.
 */
package com.calsatro.transport.test.clienttoserver;

import com.calsatro.transport.server.ConnectionToClient;

public class ClientToServerBridge extends com.calsatro.transport.server.ClientToServerBridge implements TestInterface {

	/**
	 * @see com.calsatro.transport.test.clienttoserver.TestInterface#voidMethod(String)
	 */
	public void voidMethod(String annotation) {
		// The inherited getInvokingClient names the client whose call is being served.
		ConnectionToClient.ClientKey key = getInvokingClient();
		System.out.println("Server Impl of void method. Invoked by client: "+key+". msg: "+annotation);
	}

	/**
	 * @see com.calsatro.transport.test.clienttoserver.TestInterface#responseMethod(String)
	 */
	public String responseMethod(String input) {
		ConnectionToClient.ClientKey key = getInvokingClient();
		System.out.println("Server Impl of response method. Invoked by client: "+key+". msg: "+input);
		return "Server Response to input: "+input;
	}

	/**
	 * @see com.calsatro.transport.test.clienttoserver.TestInterface#exceptionMethod(String)
	 */
	public void exceptionMethod(String input) throws Exception {
		ConnectionToClient.ClientKey key = getInvokingClient();
		System.out.println("Server Impl of exception method. Invoked by client: "+key+". msg: "+input);
		// Thrown on every call so that the exception path back to the client can be exercised.
		throw new Exception("Server Exception test method on input: "+input);
	}
}
