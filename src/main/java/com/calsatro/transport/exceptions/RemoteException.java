package com.calsatro.transport.exceptions;

import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * A failure on the other side of the transport: the statement could not be read, the method is not bridged or could not be invoked.
 */
public class RemoteException extends TransportException {
	private static final long serialVersionUID = 1L;

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
