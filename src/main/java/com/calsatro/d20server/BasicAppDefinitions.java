package com.calsatro.d20server;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * What the applications know of the online service.
 */
public class BasicAppDefinitions {
	/**
	 * The system property naming the file with the service's public key.
	 */
	public static final String PUBLIC_KEY_PROPERTY = "d20ServerPublicKey";

	private BasicAppDefinitions() {
	}

	/**
	 * Reads the service's RSA public key (X.509, in PEM or as plain base64) from the file that the
	 * system property d20ServerPublicKey names. The vendor's key is not part of this program.
	 */
	public static PublicKey buildServerPublicKey() throws IOException, GeneralSecurityException {
		String path = System.getProperty(PUBLIC_KEY_PROPERTY);
		if (path == null)
			throw new IOException("The online service's public key is unknown: set -D" + PUBLIC_KEY_PROPERTY + " to the file that holds it.");

		String text = new String(FileLibrary.getBytesFromSmallFile(new File(path)), "US-ASCII");
		String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(ObjectLibrary.base64DecodeString(base64)));
	}
}
