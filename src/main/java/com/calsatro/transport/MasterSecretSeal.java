package com.calsatro.transport;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.transport.exceptions.LocalException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the statements and results of secure invocations with the master secret that client and
 * server agreed on for their connection: the object is serialized (and gzipped if asked), then
 * encrypted with AES-GCM under the SHA-256 of the secret's ints (big-endian). A sealed block is
 * the 12-byte nonce, then the cipher text of a flag byte (1 = gzipped) and the data.
 */
public final class MasterSecretSeal {
	private static final int NONCE_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	private MasterSecretSeal() {
	}

	public static byte[] seal(Serializable obj, int[] masterSecret, boolean zip) throws Exception {
		if (masterSecret == null)
			throw new LocalException("No master secret to seal with");
		byte[] data = ObjectLibrary.convertToByteArrayUsingSerialization(obj);
		if (zip)
			data = ObjectLibrary.gzipData(data);
		byte[] plain = ByteBuffer.allocate(1 + data.length).put((byte) (zip ? 1 : 0)).put(data).array();

		byte[] nonce = new byte[NONCE_LENGTH];
		RANDOM.nextBytes(nonce);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, masterSecret, nonce).doFinal(plain);

		return ByteBuffer.allocate(NONCE_LENGTH + sealed.length).put(nonce).put(sealed).array();
	}

	public static Serializable open(byte[] sealed, int[] masterSecret) throws Exception {
		if (masterSecret == null)
			throw new LocalException("Received sealed data without a master secret to open it");

		byte[] nonce = new byte[NONCE_LENGTH];
		System.arraycopy(sealed, 0, nonce, 0, NONCE_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, masterSecret, nonce).doFinal(sealed, NONCE_LENGTH, sealed.length - NONCE_LENGTH);

		byte[] data = new byte[plain.length - 1];
		System.arraycopy(plain, 1, data, 0, data.length);
		if (plain[0] == 1)
			data = ObjectLibrary.gunzipData(data);
		return ObjectLibrary.convertFromByteArrayUsingSerialization(data);
	}

	private static Cipher cipher(int mode, int[] masterSecret, byte[] nonce) throws Exception {
		ByteBuffer secret = ByteBuffer.allocate(masterSecret.length * 4);
		for (int part : masterSecret)
			secret.putInt(part);
		byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.array());

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		return cipher;
	}
}
