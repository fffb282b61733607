package com.calsatro.d20server.communications.exceptions;

/**
 * A product with the given file specifier exists already.
 */
public class ProductExistsException extends D20ServerException {
	private static final long serialVersionUID = 1L;

	public ProductExistsException(String message) {
		super(message);
	}
}
