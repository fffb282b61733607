package com.lorbenix.common.control.exception;

/**
 * Input or state failed a check; the message tells the user what is wrong.
 */
public class VerificationException extends UserVisibleException {

	private static final long serialVersionUID = 1L;

	public VerificationException(String message) {
		super(message);
	}

	public VerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
