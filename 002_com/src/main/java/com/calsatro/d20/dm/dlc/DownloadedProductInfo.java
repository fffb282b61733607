/*
 * Holds the name, publisher and category shown for a downloaded product. Values are either copied
 * from server ProductMetaData or start as placeholders that the gump fills from file paths or XML.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.d20server.communications.messages.ProductMetaData;

public class DownloadedProductInfo {
	private String name;
	private String publisher;
	private String category;

	public DownloadedProductInfo(final ProductMetaData metaData) {
		this.name = metaData.getName();
		this.publisher = metaData.getPublisher();
		this.category = metaData.getCategory();
	}

	/**
	 * Placeholders; the gump's path-based fallback keeps the publisher and category and overwrites
	 * only the name.
	 */
	public DownloadedProductInfo() {
		this.name = "Untitled";
		this.publisher = "Unknown";
		this.category = "Uncategorized";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
