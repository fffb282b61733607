package com.calsatro.res;

/**
 * Holds the credentials that decrypt a client's resource entities, as last sent by the server.
 */
public interface CredentialContainer {
	public void updateCredentials(EncryptedEntityKeyCredentials credentials, String updatedCredentialsMD5);

	/**
	 * @return md5 of the credentials held, or null if none have been sent yet
	 */
	public String getCredentialsMD5();
}
