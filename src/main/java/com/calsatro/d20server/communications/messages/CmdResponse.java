package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * The answer to an admin command: its text, and the continuation to answer when the command needs a
 * confirmation (else null).
 */
public class CmdResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String response;
	private CmdContinuation continuation;

	public CmdResponse(String response, CmdContinuation continuation) {
		this.response = response;
		this.continuation = continuation;
	}

	public String getResponse() {
		return response;
	}

	public CmdContinuation getContinuation() {
		return continuation;
	}

	public String toString() {
		return response + (continuation == null ? "" : " (awaits confirmation)");
	}
}
