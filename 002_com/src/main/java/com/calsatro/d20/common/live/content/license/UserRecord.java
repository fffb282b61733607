/*
 * Holds one user's id, username, email and licenses, as parsed from the text reply of an admin
 * lookup command. extractRecords reads the first line to choose a format: a line starting with
 * "---" introduces one full user with licenses, and a line starting with "Multiple" introduces one
 * summary line per user. Anything else is reported as no match. The license list is filled only by
 * parseSingle and is exposed directly by getLicenses.
 */
package com.calsatro.d20.common.live.content.license;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public final class UserRecord {
	private static final Logger LOG = Logger.getLogger(UserRecord.class);



	protected final long _userID;
	protected final String _username;
	protected final String _email;
	protected final List<LicenseRecord> _licenses;



	UserRecord(long userID, String username, String email) {
		super();
		_userID = userID;
		_username = username;
		_email = email;

		_licenses = new LinkedList<>();
	}



	@Override
	public String toString() {
		return _username + "(" + _userID + ") email: " + _email;
	}


	public long getUserID() {
		return _userID;
	}

	public String getUsername() {
		return _username;
	}

	public String getEmail() {
		return _email;
	}


	public List<LicenseRecord> getLicenses() {
		return _licenses;
	}



	/**
	 * StringTokenizer with "\n" never returns empty lines, so blank lines are skipped. Any
	 * exception while parsing a single user, including running out of lines, is rethrown as a
	 * UserVisibleException.
	 */
	public static List<UserRecord> extractRecords(String response) throws UserVisibleException {
		final List<UserRecord> records = new LinkedList<>();

		StringTokenizer st = new StringTokenizer(response, "\n");
		String first = st.nextToken();
		if (first.startsWith("---")) {
			LOG.debug("Single user");
			try {
				records.add(parseSingle(st));
			} catch (Exception parseProblem) {
				throw new UserVisibleException("Failed to parse single User", parseProblem);
			}
		} else if (first.startsWith("Multiple")) {
			LOG.debug("Multiple users");
			records.addAll(parseMultiple(st));
		} else
			throw new UserVisibleException("No Users match input: " + response);

		return records;
	}

	/**
	 * Returns the trimmed text after the first ": ". For example, "ID: 42 " gives "42". A line
	 * without ": " gives everything after its first character.
	 */
	private static String valueAfterColon(final String line) {
		return line.substring(line.indexOf(": ") + 2).trim();
	}

	/**
	 * The expected layout is: the id, the username, one ignored line, the email, one ignored line,
	 * and then a line ending in "Licenses]" if a license block follows.
	 */
	private static UserRecord parseSingle(StringTokenizer st) {
		long userID = Long.parseLong(valueAfterColon(st.nextToken()));

		String username = valueAfterColon(st.nextToken());
		st.nextToken();
		String email = valueAfterColon(st.nextToken());

		UserRecord record = new UserRecord(userID, username, email);

		st.nextToken();
		boolean hasLicenses = st.nextToken().trim().endsWith("Licenses]");
		if (hasLicenses) {
			String license = st.nextToken();
			license = license.trim();
			// License lines are read until a trimmed line is empty, which can only be a line of
			// whitespace, since empty lines never become tokens.
			while (!license.isEmpty()) {
				LicenseRecord lr = LicenseRecord.extractRecord(license);
				record._licenses.add(lr);
				license = st.nextToken();
				license = license.trim();
			}
		}
		return record;
	}

	private static List<UserRecord> parseMultiple(StringTokenizer st) {
		final String USER_LABEL = "User: ";
		final String EMAIL_LABEL = " email: ";

		final List<UserRecord> records = new LinkedList<>();

		while (st.hasMoreTokens()) {
			String line = st.nextToken();

			int userIDStartIndex = line.indexOf('(');
			// The username starts one character past the "User: " label. For example, " User:
			// bob(42) email: b@x" gives "bob", then id "42" between the parentheses, then, from
			// the ')' position plus 8, " b@x" trimmed to "b@x".
			String username = line.substring(USER_LABEL.length() + 1, userIDStartIndex).trim();
			int userIDEndIndex = line.indexOf(')');
			long userID = Long.parseLong(line.substring(userIDStartIndex + 1, userIDEndIndex));
			String email = line.substring(userIDEndIndex + EMAIL_LABEL.length()).trim();

			records.add(new UserRecord(userID, username, email));
		}
		return records;
	}



	boolean hasTrial() {
		for (LicenseRecord lr : this._licenses)
			if (lr.isTrial())
				return true;

		return false;
	}

	/**
	 * Throws if the user has no trial license, so callers should check hasTrial first.
	 */
	LicenseRecord peekTrial() {
		for (LicenseRecord lr : this._licenses)
			if (lr.isTrial())
				return lr;

		throw new RuntimeException("No trial found for: " + this);
	}
}
