package com.calsatro.userdb.communications.messages;

import java.io.Serializable;

/**
 * The details a user keeps with the online service: the e-mail address.
 */
public class CalsatroUserDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private String email;

	public CalsatroUserDetails(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
