/*
 * Holds the name, publisher, category and id of a downloaded product; the gump reads it back with
 * XML.fromXML. It is either copied from marketplace metadata or, through the no-argument
 * constructor, filled with placeholder values and id -1.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.d20server.communications.messages.ProductMetaData;

public class DownloadedProductInfo {
	private String name;
	private String publisher;
	private String category;
	/**
	 * -1 for placeholders; the gump keys its rows by this value.
	 */
	private int id;

	public DownloadedProductInfo(ProductMetaData product) {
		super();

		name = product.getName();
		publisher = product.getPublisher();
		category = product.getCategory();
		id = product.getId();
	}

	public DownloadedProductInfo() {
		this.name = "Untitled";
		this.publisher = "Unknown";
		this.category = "Uncategorized";
		this.id = -1;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getPublisher() {
		return this.publisher;
	}

	public void setPublisher(final String publisher) {
		this.publisher = publisher;
	}

	public String getCategory() {
		return this.category;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public int getId() {
		return this.id;
	}

	public void setId(final int id) {
		this.id = id;
	}
}
