/*
 * Wraps a UserDetails, with optional authorizations, as a list item: toString gives the text the
 * list shows, and compareTo orders items by username, ignoring case.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.userdb.communications.interfaces.UserRoles;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;

final class UserDetailsWrapper implements Comparable<UserDetailsWrapper> {
	final UserDetails _user;
	private final CalsatroUserAuthorizations authorizations;

	UserDetailsWrapper(UserDetails user) {
		this(user, null);
	}

	UserDetailsWrapper(UserDetails user, CalsatroUserAuthorizations auths) {
		_user = user;
		this.authorizations = auths;
	}

	@Override
	public String toString() {
		// Without authorizations the text is the username alone, with no brackets.
		if (null == this.authorizations) {
			return _user.getUsername();
		}

		StringBuilder sb = new StringBuilder(_user.getUsername());
		sb.append(" [");
		final int sz = UserRoles.ALL_ROLES.length;
		boolean anyRole = false;
		// ALL_ROLES and ROLE_DESC are read by the same index: a user holding the first and third
		// roles shows "name [desc0, desc2]", and one holding none shows "name []".
		for (int i = 0; i < sz; i++) {
			if (this.authorizations.isAuthorizedForRole(UserRoles.ALL_ROLES[i])) {
				if (anyRole)
					sb.append(", ");
				sb.append(UserRoles.ROLE_DESC[i]);
				anyRole = true;
			}
		}
		sb.append(']');
		return sb.toString();
	}

	@Override
	public int compareTo(UserDetailsWrapper o) {
		// Usernames that differ only in case compare as equal.
		return _user.getUsername().compareToIgnoreCase(o._user.getUsername());
	}

}
