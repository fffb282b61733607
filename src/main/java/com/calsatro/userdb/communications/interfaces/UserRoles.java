package com.calsatro.userdb.communications.interfaces;

/**
 * The roles a user of the online service can hold, with their names as shown.
 */
public interface UserRoles {
	public static final int ROLE_USER = 1;
	public static final int ROLE_CREATOR = 2;
	public static final int ROLE_ADMIN = 3;

	public static final int[] ALL_ROLES = { ROLE_USER, ROLE_CREATOR, ROLE_ADMIN };

	/**
	 * The names of ALL_ROLES, by index.
	 */
	public static final String[] ROLE_DESC = { "User", "Creator", "Admin" };
}
