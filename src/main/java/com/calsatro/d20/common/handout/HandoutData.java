/*
 * Holds a handout template's type, payload bytes and file extension in a serializable object,
 * which HandoutProvider implementations return to HandoutGump.
 */
package com.calsatro.d20.common.handout;

import com.calsatro.d20.dm.handout.HandoutTemplate;

import java.io.Serializable;

public class HandoutData implements Serializable {
	private final HandoutTemplate.DataType type;
	private final byte[] data;
	private final String filenameExtension;

	public HandoutData(HandoutTemplate template) {
		// For URL handouts the bytes come from accessURL() and no extension is kept. HandoutGump
		// later turns those bytes back into the URL string.
		boolean url = template.getType() == HandoutTemplate.DataType.URL;
		this.data = url ? template.accessURL() : template.accessRawData();
		this.filenameExtension = url ? null : template.getFilenameExtension();
		this.type = template.getType();
	}

	public HandoutTemplate.DataType getType() {
		return this.type;
	}

	public byte[] getData() {
		return this.data;
	}

	public String getFilenameExtension() {
		return this.filenameExtension;
	}
}
