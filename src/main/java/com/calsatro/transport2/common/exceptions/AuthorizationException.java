package com.calsatro.transport2.common.exceptions;

/**
 * The caller's roles don't allow the remote method it invoked.
 */
public class AuthorizationException extends TransportException {
	private static final long serialVersionUID = 1L;

	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
