/*
 * Declares the one call that opens an account: the Credentials passed in can only hold the hashed
 * password, since createCredentials is their only way to be built.
 */
package com.calsatro.userdb.communications.interfaces.anon;

import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.RegistrationException;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;

/**
 * Opening an account with the online service.
 */
public interface RegistrationServices {
	public void registerUser(Credentials credentials, CalsatroUserDetails details) throws RegistrationException, TransportException;
}
