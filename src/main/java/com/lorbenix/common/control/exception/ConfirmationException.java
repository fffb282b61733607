/*
 * Checked failure Confirmable.confirm declares; seeLog() can append a log hint to its message.
 */
package com.lorbenix.common.control.exception;

/**
 * Something could not be confirmed.
 */
public class ConfirmationException extends UserVisibleException {

	private static final long serialVersionUID = 1L;

	public ConfirmationException(String message) {
		super(message);
	}
}
