/*
 * Client-side test implementation of TestInterface that the server calls through its stub.
 * voidMethod only prints, responseMethod prints and returns the input with a prefix, and
 * exceptionMethod prints then throws on every call.
 */
package com.calsatro.transport.test.servertoclient;

public class ServerBridge implements TestInterface {
	
	/**
	 * @see com.calsatro.transport.test.servertoclient.TestInterface#voidMethod(String)
	 */
	public void voidMethod(String annotation) {
		System.out.println("Client Impl of void method. msg: "+annotation);
	}

	/**
	 * @see com.calsatro.transport.test.servertoclient.TestInterface#responseMethod(String)
	 */
	public String responseMethod(String input) {
		System.out.println("Client Impl of response method. msg: "+input);
		// For example, input "hi" returns "Client Response to input: hi".
		return "Client Response to input: "+input;
	}

	/**
	 * @see com.calsatro.transport.test.servertoclient.TestInterface#exceptionMethod(String)
	 */
	public void exceptionMethod(String input) throws Exception {
		System.out.println("Client Impl of exception method. msg: "+input);
		throw new Exception("Client Exception test method on input: "+input);
	}
}
