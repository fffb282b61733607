package com.calsatro.res;

/**
 * No resource entity is known under the given category and ID or filename key.
 */
public class UnknownEntityException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownEntityException(String message) {
		super(message);
	}
}
