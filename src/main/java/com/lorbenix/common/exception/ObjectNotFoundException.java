package com.lorbenix.common.exception;

/**
 * An object that was looked up is not there.
 */
public class ObjectNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
