package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * The pending part of an admin command that awaits an answer: the client sets its response and sends
 * it back with invokeAdminCommandCont.
 */
public class CmdContinuation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String response;

	public CmdContinuation(String id, String response) {
		this.id = id;
		this.response = response;
	}

	public String getId() {
		return id;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
