/*
 * Holds a publisher company's ID and name as a serializable value object, which is set once by the
 * constructor and then only read through getters and toString.
 */
package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * A publisher company of the marketplace.
 */
public class CompanyDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String companyName;

	public CompanyDetails(int id, String companyName) {
		this.id = id;
		this.companyName = companyName;
	}

	public int getId() {
		return id;
	}

	public String getCompanyName() {
		return companyName;
	}

	/**
	 * For example, the name "Maps" with ID 7 gives "Maps (7)".
	 */
	public String toString() {
		return companyName + " (" + id + ")";
	}
}
