package com.lorbenix.common.control.exception;

/**
 * Stops what is going on without telling the user; catchers neither report nor show it.
 */
public class SilentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SilentException(String message) {
		super(message);
	}

	public SilentException(String message, Throwable cause) {
		super(message, cause);
	}
}
