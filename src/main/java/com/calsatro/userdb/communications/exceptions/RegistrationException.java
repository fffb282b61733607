package com.calsatro.userdb.communications.exceptions;

/**
 * The online service refused to register the user; the message says why.
 */
public class RegistrationException extends Exception {
	private static final long serialVersionUID = 1L;

	public RegistrationException(String message) {
		super(message);
	}
}
