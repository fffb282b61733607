package com.lorbenix.common.control.exception;

/**
 * The user called off what was going on.
 */
public class UserCancelledException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserCancelledException(String message) {
		super(message);
	}
}
