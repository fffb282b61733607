package com.calsatro.transport.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * A failure on this side of the transport: no free bridge, a time-out, a statement or response that could not be packed or unpacked.
 */
public class LocalException extends TransportException {
	private static final long serialVersionUID = 1L;

	public LocalException(String message) {
		super(message);
	}

	public LocalException(String message, Throwable cause) {
		super(message, cause);
	}
}
