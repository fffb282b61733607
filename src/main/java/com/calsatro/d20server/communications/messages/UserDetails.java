package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * A user of the online service, as the admin tools see it.
 */
public class UserDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String username;
	private String email;

	public UserDetails(int id, String username, String email) {
		this.id = id;
		this.username = username;
		this.email = email;
	}

	public int getID() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public String toString() {
		return username + " (" + id + ")";
	}
}
