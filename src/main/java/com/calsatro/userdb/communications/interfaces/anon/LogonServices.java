package com.calsatro.userdb.communications.interfaces.anon;

import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport2.common.handshake.Credentials;

/**
 * Logging a user on to the online service, and off.
 */
public interface LogonServices {
	/**
	 * @param force whether to end another session of the same user
	 * @throws AuthenticationException if the credentials are refused
	 */
	public void logon(Credentials credentials, boolean force) throws AuthenticationException;

	public void logoff();
}
