package com.calsatro.d20.dm.dlc;

import java.io.File;

/**
 * One row of the content table: a product's info and, once it is downloaded, its content file in
 * the staging directory.
 */
final class DownloadedProduct {
	private final DownloadedProductInfo info;
	/**
	 * Null while the product is only in the marketplace archive.
	 */
	private final File file;

	DownloadedProduct(DownloadedProductInfo info, File file) {
		this.info = info;
		this.file = file;
	}

	/**
	 * The key of a product id, shared by the table's rows and the metadata of a download.
	 */
	static Integer peekID(int id) {
		return Integer.valueOf(id);
	}

	Integer peekID() {
		return peekID(this.info.getId());
	}

	DownloadedProductInfo getInfo() {
		return this.info;
	}

	File peekFile() {
		return this.file;
	}

	boolean isLocal() {
		return null != this.file && this.file.isFile();
	}

	@Override
	public String toString() {
		return this.info.getName() + " (" + this.info.getId() + ")";
	}
}
