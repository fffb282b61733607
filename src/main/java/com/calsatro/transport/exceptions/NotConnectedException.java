/*
 * Thrown when a call needs a connection to the other side and there is none; it carries a message
 * and optionally a cause.
 */
package com.calsatro.transport.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * There is no connection to the other side.
 */
public class NotConnectedException extends TransportException {
	private static final long serialVersionUID = 1L;

	public NotConnectedException(String message) {
		super(message);
	}

	public NotConnectedException(String message, Throwable cause) {
		super(message, cause);
	}
}
