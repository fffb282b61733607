package com.calsatro.d20server.communications.messages;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Where to download a product's file from, in segments that are fetched (and resumed) one by one
 * and then joined, and the MD5 of the whole file.
 */
public class DLCDownloadData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int productID;
	private final String url;
	private final String md5;
	private final ArrayList<DLCDownloadSegment> segments;

	public DLCDownloadData(int productID, String url, String md5, ArrayList<DLCDownloadSegment> segments) {
		this.productID = productID;
		this.url = url;
		this.md5 = md5;
		this.segments = segments;
	}

	public int getProductID() {
		return productID;
	}

	public String getURL() {
		return url;
	}

	public ArrayList<DLCDownloadSegment> getSegments() {
		return segments;
	}

	public int getNumSegments() {
		return segments.size();
	}

	public boolean matchesMD5(String fileMD5) {
		return md5.equalsIgnoreCase(fileMD5);
	}
}
