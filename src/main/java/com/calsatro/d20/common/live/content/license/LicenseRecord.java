/*
 * Parses one license line of a user lookup response into its ID, guest-seat count and expiry text,
 * and classifies the license as trial or player from those values.
 */
package com.calsatro.d20.common.live.content.license;

/**
 * Not a table record, merely a helper for selecting a distinct License Record from a discreet UserRecord.
 */
public final class LicenseRecord {
	private static final String NUM_GUESTS_PREFIX = "numGuests: ";
	private static final String EXPIRE_PREFIX = "expire: ";
	private static final String EXPIRED_MARKER = "(*Expired)";

	private static final String ID_PREFIX = "ID: ";

	protected final long _licenseID;
	protected final int _numGuests;
	protected final String _expires;

	private LicenseRecord(long licenseID, int numGuests, String expires) {
		this._licenseID = licenseID;
		this._numGuests = numGuests;
		this._expires = expires;
	}

	/**
	 * Any expiry text other than exactly "Never expires" counts as a trial.
	 */
	public boolean isTrial() {
		return !"Never expires".equals(_expires);
	}

	/**
	 * A license with no guest seats is a player license, and this includes one whose text carried
	 * no numGuests field.
	 */
	public boolean isPlayer() {
		return _numGuests == 0;
	}

	/**
	 * The ID is the trimmed text between "ID: " and the first ']'. When a numGuests field is
	 * present, input is cut to start just after it, so the count runs up to the next comma and the
	 * expiry search covers only the rest. For example, "[ID: 42] numGuests: 4, expire: Never
	 * expires" gives ID 42, 4 seats and expiry "Never expires".
	 */
	static LicenseRecord extractRecord(String input) {
		final int posOfID = input.indexOf(ID_PREFIX);
		final int posALAB = input.indexOf(']');
		final String sLicenseID = input.substring(posOfID + ID_PREFIX.length(), posALAB).trim();
		final long licenseID = Long.parseLong(sLicenseID);

		int numGuests = 0;
		int posOfNumGuests = input.indexOf(NUM_GUESTS_PREFIX);
		if (posOfNumGuests > -1) {
			final String sNumGuests = (input = input.substring(posOfNumGuests + NUM_GUESTS_PREFIX.length()))
					.substring(0, input.indexOf(','));
			numGuests = Integer.parseInt(sNumGuests);
		}

		int posOfExpires = input.indexOf(EXPIRE_PREFIX);
		final String sExpires = input.substring(posOfExpires + EXPIRE_PREFIX.length()).trim();

		LicenseRecord r = new LicenseRecord(licenseID, numGuests, sExpires);
		return r;
	}

	public long getLicenseID() {
		return _licenseID;
	}

	public int getNumGuests() {
		return _numGuests;
	}

	public String getExpires() {
		return _expires;
	}
}
