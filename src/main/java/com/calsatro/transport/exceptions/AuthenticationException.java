package com.calsatro.transport.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The other side refused the logon, or the logon could not be completed.
 */
public class AuthenticationException extends TransportException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
