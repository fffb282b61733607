package com.calsatro.userdb.communications.exceptions;

/**
 * The online service refused to change the password; the message says why.
 */
public class ChangePasswordException extends Exception {
	private static final long serialVersionUID = 1L;

	public ChangePasswordException(String message) {
		super(message);
	}
}
