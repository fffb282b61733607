package com.lorbenix.common.control.exception;

/**
 * A failure whose message is meant for the user, as it is shown in an error dialog.
 */
public class UserVisibleException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String SEE_LOG = " (See the log for details.)";

	private boolean seeLog;

	public UserVisibleException(String message) {
		super(message);
	}

	public UserVisibleException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Makes the message tell the user that the log holds the details.
	 * 
	 * @return this exception, to be thrown
	 */
	public UserVisibleException seeLog() {
		this.seeLog = true;
		return this;
	}

	public String getMessage() {
		final String message = super.getMessage();
		return seeLog ? message + SEE_LOG : message;
	}
}
