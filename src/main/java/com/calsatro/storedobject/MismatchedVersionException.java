package com.calsatro.storedobject;

/**
 * The stored objects on disk were written by another version of the application.
 */
public class MismatchedVersionException extends Exception {
	private static final long serialVersionUID = 1L;

	public MismatchedVersionException(String message) {
		super(message);
	}
}
