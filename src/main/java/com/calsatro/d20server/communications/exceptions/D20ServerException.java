package com.calsatro.d20server.communications.exceptions;

/**
 * The online service refused a request; the message says why.
 */
public class D20ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public D20ServerException(String message) {
		super(message);
	}
}
