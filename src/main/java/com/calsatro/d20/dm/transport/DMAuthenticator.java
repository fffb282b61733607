/*
 * Checks each incoming client logon before the server accepts it. The logon object must be a
 * LogonID whose client version equals D20.VERSION and whose password hash matches the session
 * password, when one is set. Its license must then pass the bridged MasterConnectionListener, and
 * its username must not be reserved, already connected, or the Judge's. The checks run in that
 * order, and the first failure throws AuthenticationException. bridgeMCP must be called before any
 * client logs on, or every LogonID is rejected as an internal server error.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.server.ClientAuthenticator;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;

public class DMAuthenticator implements ClientAuthenticator {

	private MasterConnectionListener masterListener = null;

	/**
	 * Synchronized so that two callers cannot both see the field as null. The first call stores
	 * the listener and runs its bridged() step, which loads the license slot data; any later call
	 * throws AssertionError.
	 */
	synchronized public void bridgeMCP(MasterConnectionListener master) {
		if (this.masterListener == null) {
			this.masterListener = master;
			master.bridged();
		} else
			throw new AssertionError("Overriding the MCP is not allowed!!");
	}

	/**
	 * MD5 hash of the session password, or null when no password is required.
	 */
	private String sessionPasswordHash = null;

	/**
	 * Null or empty turns the password check off. Otherwise the MD5 of the password's bytes, in
	 * the platform default charset, is stored, so clients must send a hash made the same way.
	 */
	public void setSessionPassword(String password) {
		if(password == null || password.length() == 0)
			sessionPasswordHash = null;
		else
			sessionPasswordHash = ObjectLibrary.md5Data(password.getBytes());
	}

	@Override
	public void authenticateClient(String fullHostAddress, int remotePort, Serializable clientID) throws AuthenticationException {
		if (clientID instanceof LogonID) {
			LogonID id = (LogonID) clientID;

			String v = id.getClientVersion();
			if( !v.equals(D20.VERSION) ){
				throw new AuthenticationException("Invalid version. "
					+ "Your software is version " + v + " and the GM is running version " + D20.VERSION +  ".  "
					+ "You must both be running the same version of d20Pro in order to connect."
					);
			}
			
			verifySessionPassword(id);

			if (masterListener != null) {
				masterListener.authorizeLicenseName(fullHostAddress, id);
			} else {
				throw new AuthenticationException("Error Authenticating PC. Internal Server Error.");
			}
			checkUsername(id);
						
		} else {
			throw new AuthenticationException("Error Authenticating PC. Invalid logon object. Check to make sure you are running the same version of d20Pro as the GM.");
		}
	}

	/**
	 * The stored hash is the receiver of equals, so a client that sends a null hash simply fails
	 * the match.
	 */
	private void verifySessionPassword(LogonID id) throws AuthenticationException {
		// NOTE: As description, session password: A password that user enters to connect to a server.

		if(sessionPasswordHash == null)
			return;
		
		String providedPasswordMD5 = id.getPasswordHash();
		if (!sessionPasswordHash.equals(providedPasswordMD5)) {
			throw new AuthenticationException("Invalid session password. Contact the Judge for a valid password.");
		}

	}

	/**
	 * Reserved Judge aliases are compared ignoring case; a clash with a connected player is
	 * reported before a clash with the Judge's own name.
	 */
	private void checkUsername(LogonID id)
			throws AuthenticationException {
		String username = id.getUsername();
		for( String reservedUsername : PlayerMessenger.JUDGE_ALIASES )
			if (username.equalsIgnoreCase(reservedUsername)) {
				throw new AuthenticationException("Choose a different alias because '" + username + "' is reserved.");
			}
		
		if (masterListener.isUsernameKnown(username)) {
			throw new AuthenticationException(
					"Choose a different alias because '"
							+ username
							+ "' is already in use.\n\n"
							+ "If you just bounced your Player, it may take a few seconds for the Judge to " +
								"recognize this. Try again in a few of seconds.");
		}

		if (masterListener.isUsernameUsedByJudge(username)) {
			throw new AuthenticationException("Choose a different alias because '"
					+ username + "' is taken by the Judge");
		}
		
		LoggingManager.info(DMAuthenticator.class, "Authorized " + id);
	}
}
