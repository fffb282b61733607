package com.calsatro.license;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.VerificationException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Reads the licence file named by the system property com.calsatro.licensefile.
 * <p>
 * This replacement holds no key: verify() answers every question as for a licence file that
 * fails verification, whatever the file holds, so every licence check of the program refuses.
 * Trial tickets are refused too. The helpers that check nothing (file names, dates, the file's
 * text) work.
 */
public class LicenseVerifier {
	/**
	 * The version of this verifier: licence files from this major version on are accepted.
	 */
	public static final int[] VERSION = { 3, 4, 8 };

	private static final String FILE_PROPERTY = "com.calsatro.licensefile";
	private static final String PREFIX = "license_";
	private static final String SUFFIX = ".txt";
	private static final char SEPARATOR = '_';

	private static final LicenseVerifier INSTANCE = new LicenseVerifier();

	private LicenseVerifier() {
	}

	public static LicenseVerifier getInstance() {
		return INSTANCE;
	}

	/**
	 * Checks the whole file.
	 */
	public KeyValueVerification verify() {
		return failed("");
	}

	/**
	 * Looks up one key of the file.
	 */
	public KeyValueVerification verify(String key) {
		return failed(key);
	}

	/**
	 * Reads the value of a key that passed verify(String) into it.
	 */
	public void verify(KeyValueVerification verification) {
		verification.value = null;
	}

	/**
	 * A failed answer: truth disagrees with the key's length, which every caller takes for a file
	 * that fails verification.
	 */
	private static KeyValueVerification failed(String key) {
		KeyValueVerification verification = new KeyValueVerification();
		verification.key = key;
		verification.truth = key.length() % 2 != 0;
		return verification;
	}

	/**
	 * @throws VerificationException always: trial tickets are refused
	 */
	public String generateTrialTicket(Properties trialItems) throws VerificationException {
		throw new VerificationException("Trial licenses are not available.");
	}

	/**
	 * @throws VerificationException always: trial tickets are refused
	 */
	public Object decodeTrialVerification(String response) throws VerificationException {
		throw new VerificationException("Trial licenses are not available.");
	}

	/**
	 * @return the text of the licence file
	 */
	public String getLicenseData() throws IOException {
		String path = System.getProperty(FILE_PROPERTY);
		if (path == null)
			throw new IOException("No license file specified.");
		return new String(FileLibrary.getBytesFromSmallFile(new File(path)), "UTF-8");
	}

	/**
	 * @return the name under which the licence of the user for the product and version is stored
	 *         in the licenses folder
	 */
	public static String determineFilename(String version, String username, String product) {
		return PREFIX + encode(version) + SEPARATOR + encode(username) + SEPARATOR + encode(product) + SUFFIX;
	}

	/**
	 * The reverse of determineFilename: version, user name and product. A name of another form
	 * (an older licence file) gives its name without the extension as the user name, and empty
	 * version and product.
	 */
	public static String[] extractDetailsFromFilename(String filename) {
		if (filename.startsWith(PREFIX) && filename.endsWith(SUFFIX)) {
			String[] pieces = filename.substring(PREFIX.length(), filename.length() - SUFFIX.length()).split(String.valueOf(SEPARATOR), -1);
			if (pieces.length == 3) {
				for (int i = 0; i < pieces.length; i++)
					pieces[i] = decode(pieces[i]);
				return pieces;
			}
		}
		int dot = filename.lastIndexOf('.');
		return new String[] { "", dot < 0 ? filename : filename.substring(0, dot), "" };
	}

	public static String formatSimpleDateExpiredTime(Date expiration) {
		return "Expires " + new SimpleDateFormat("MMM d, yyyy").format(expiration);
	}

	/**
	 * @param expiration milliseconds since 1970
	 */
	public static boolean isExpired(long expiration) {
		return expiration < System.currentTimeMillis();
	}

	private static String encode(String piece) {
		try {
			return URLEncoder.encode(piece, "UTF-8").replace("_", "%5F").replace("*", "%2A");
		}
		catch (UnsupportedEncodingException err) {
			throw new IllegalStateException(err);
		}
	}

	private static String decode(String piece) {
		try {
			return URLDecoder.decode(piece, "UTF-8");
		}
		catch (UnsupportedEncodingException err) {
			throw new IllegalStateException(err);
		}
	}

	/**
	 * One answer of the verifier: the key asked for, its value once read, and the truth flag that
	 * the callers check against the lengths of both.
	 */
	public static class KeyValueVerification {
		public String key;
		public String value;
		public boolean truth;
	}
}
