package com.calsatro.transport2.common.handshake;

import com.calsatro.common.ObjectLibrary;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * A user name with its password, encoded so that the password itself never leaves the client.
 */
public class Credentials implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String username;
	private final String encodedPassword;

	private Credentials(String username, String encodedPassword) {
		this.username = username;
		this.encodedPassword = encodedPassword;
	}

	public static Credentials createCredentials(String username, String password) {
		return new Credentials(username, encodePassword(username, password));
	}

	/**
	 * @return the hex SHA-256 of the lower-cased user name, a colon and the password (UTF-8), as
	 *         the server keeps it
	 */
	public static String encodePassword(String username, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return ObjectLibrary.hexEncodeBytes(digest.digest((username.toLowerCase(Locale.ROOT) + ':' + password).getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException err) {
			throw new IllegalStateException(err);
		}
	}

	public String getUsername() {
		return username;
	}

	public String getEncodedPassword() {
		return encodedPassword;
	}

	public String toString() {
		return "Credentials for " + username;
	}
}
