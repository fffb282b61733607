package com.lorbenix.common.exception;

/**
 * XML could not be read, written or understood.
 */
public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
