package com.lorbenix.common.control.exception;

/**
 * Something could not be activated or deactivated.
 */
public class ActivationException extends UserVisibleException {

	private static final long serialVersionUID = 1L;

	public ActivationException(String message) {
		super(message);
	}
}
