package com.calsatro.transport2.common.handshake;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * What a client sends the server before anything else (as its ClientIdentification): its version
 * and, when it has the server's public key, the master secret for the connection, encrypted with
 * that key (RSA with OAEP padding, SHA-256; the secret's ints big-endian).
 */
public class Handshake implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SECRET_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

	private final String clientVersion;
	private final byte[] encryptedMasterSecret;

	/**
	 * @param serverKey the server's public key, or null to hand over no master secret
	 */
	public Handshake(String clientVersion, int[] masterSecret, PublicKey serverKey) throws GeneralSecurityException {
		this.clientVersion = clientVersion;
		if (serverKey == null) {
			encryptedMasterSecret = null;
		}
		else {
			ByteBuffer secret = ByteBuffer.allocate(masterSecret.length * 4);
			for (int part : masterSecret)
				secret.putInt(part);
			Cipher cipher = Cipher.getInstance(SECRET_CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, serverKey);
			encryptedMasterSecret = cipher.doFinal(secret.array());
		}
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public byte[] getEncryptedMasterSecret() {
		return encryptedMasterSecret;
	}

	public String toString() {
		return "Handshake of client version " + clientVersion;
	}
}
