package com.calsatro.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.lorbenix.common.exception.InvalidStateException;

/**
 * The cipher of protected content: AES in CBC mode with PKCS#5 padding, keyed with 16 bytes (the
 * raw MD5 of a password, see getRawMD5). The output is a random 16-byte IV followed by the cipher
 * text; data of any size is streamed through.
 */
public final class Crypt {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private Crypt() {
		// NO INSTANTIATION OF CLASS
	}

	/**
	 * The 16 bytes of the MD5 digest of data.
	 */
	public static byte[] getRawMD5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidStateException("No MD5 digest available", e);
		}
	}

	/**
	 * Encrypts all of in onto out with the key.
	 */
	public static void largePasswordEncrypt(InputStream in, OutputStream out, byte[] key) throws IOException {
		final byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		out.write(iv);
		pipe(in, out, cipher(Cipher.ENCRYPT_MODE, key, iv));
	}

	/**
	 * Decrypts all of in, as largePasswordEncrypt wrote it, onto out.
	 * 
	 * @throws IOException also if the key is wrong or the data damaged
	 */
	public static void largePasswordDecrypt(InputStream in, OutputStream out, byte[] key) throws IOException {
		final byte[] iv = new byte[IV_LENGTH];
		int read = 0;
		while (read < IV_LENGTH) {
			final int count = in.read(iv, read, IV_LENGTH - read);
			if (count < 0) {
				throw new IOException("Encrypted data too short");
			}
			read += count;
		}
		pipe(in, out, cipher(Cipher.DECRYPT_MODE, key, iv));
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws IOException {
		try {
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException("Unable to set up the cipher", e);
		}
	}

	private static void pipe(InputStream in, OutputStream out, Cipher cipher) throws IOException {
		final byte[] buffer = new byte[8192];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				final byte[] done = cipher.update(buffer, 0, read);
				if (done != null) {
					out.write(done);
				}
			}
			out.write(cipher.doFinal());
		} catch (GeneralSecurityException e) {
			throw new IOException("Wrong key or damaged data", e);
		}
		out.flush();
	}
}
