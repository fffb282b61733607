package com.calsatro.storedobject;

/**
 * No stored object is known under the given category and ID.
 */
public class UnknownReferenceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnknownReferenceException(String message) {
		super(message);
	}
}
