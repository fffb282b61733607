package com.calsatro.d20server.communications.exceptions;

/**
 * A purchase or gift could not be made.
 */
public class PurchaseException extends D20ServerException {
	private static final long serialVersionUID = 1L;

	public PurchaseException(String message) {
		super(message);
	}
}
