package com.calsatro.common.util.net;

/**
 * A web request failed: it could not be sent, timed out, or its answer could not be read. Where
 * an answer came back before the failure, it is available.
 */
public class CommunicationException extends Exception {
	private static final long serialVersionUID = 1L;

	private final HTTPResponse _response;

	public CommunicationException(String message) {
		this(message, null, null);
	}

	public CommunicationException(String message, HTTPResponse response, Throwable cause) {
		super(message, cause);
		_response = response;
	}

	public boolean isResponseAvailable() {
		return _response != null;
	}

	public HTTPResponse getResponse() {
		return _response;
	}
}
