package com.lorbenix.common.exception;

/**
 * An object, setting or environment is in a state that the code cannot work with.
 */
public class InvalidStateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message) {
		super(message);
	}

	public InvalidStateException(String message, Throwable cause) {
		super(message, cause);
	}
}
