package com.calsatro.d20server.communications.messages;

import java.io.Serializable;
import java.util.List;

/**
 * What the user's home page shows: the user's licences.
 */
public class UserHomeUpdate implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<LicenseDetails> licenses;

	public UserHomeUpdate(List<LicenseDetails> licenses) {
		this.licenses = licenses;
	}

	public List<LicenseDetails> getLicenses() {
		return licenses;
	}
}
