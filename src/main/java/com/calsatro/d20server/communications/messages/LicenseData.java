package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * A licence file to store in the licenses folder: its name and its text.
 */
public class LicenseData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String filename;
	private String contents;

	public LicenseData(String filename, String contents) {
		this.filename = filename;
		this.contents = contents;
	}

	public String getFilename() {
		return filename;
	}

	public String getContents() {
		return contents;
	}
}
