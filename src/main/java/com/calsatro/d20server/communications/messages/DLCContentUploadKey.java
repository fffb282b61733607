package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * Where to upload the content of a product, which the server has registered under the ID.
 */
public class DLCContentUploadKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private int productID;
	private String uploadURL;

	public DLCContentUploadKey(int productID, String uploadURL) {
		this.productID = productID;
		this.uploadURL = uploadURL;
	}

	public int getProductID() {
		return productID;
	}

	public String getUploadURL() {
		return uploadURL;
	}
}
