package com.lorbenix.common.control.exception;

/**
 * Something could not be set up or started.
 */
public class InitializationException extends UserVisibleException {

	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
