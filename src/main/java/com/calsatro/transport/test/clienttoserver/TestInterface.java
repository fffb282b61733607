package com.calsatro.transport.test.clienttoserver;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The methods the client calls on the server in the transport's self-test:
 * a void call, a call with a result, and a call that throws.
 */
public interface TestInterface {
	public void voidMethod(String annotation) throws TransportException;

	public String responseMethod(String input) throws TransportException;

	public void exceptionMethod(String input) throws TransportException, Exception;
}
