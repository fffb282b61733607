/*
 * Answers role checks by exact match against the stored array, so roles form no ladder: {3} passes
 * only for ROLE_ADMIN, not ROLE_USER.
 */
package com.calsatro.userdb.communications.messages;

import java.io.Serializable;

/**
 * The roles (UserRoles) a user holds.
 */
public class CalsatroUserAuthorizations implements Serializable {
	private static final long serialVersionUID = 1L;

	private int[] roles;

	public CalsatroUserAuthorizations(int[] roles) {
		this.roles = roles;
	}

	/**
	 * An empty array denies every role.
	 */
	public boolean isAuthorizedForRole(int role) {
		for (int held : roles)
			if (held == role)
				return true;
		return false;
	}
}
