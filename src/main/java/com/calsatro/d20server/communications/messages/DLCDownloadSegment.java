package com.calsatro.d20server.communications.messages;

import com.calsatro.common.util.net.HTTPHeader;

import java.io.Serializable;

/**
 * One segment of a product's file: the bytes from offset on, for length bytes, with their MD5.
 */
public class DLCDownloadSegment implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final long offset;
	private final long length;
	private final String md5;

	public DLCDownloadSegment(int id, long offset, long length, String md5) {
		this.id = id;
		this.offset = offset;
		this.length = length;
		this.md5 = md5;
	}

	public int getID() {
		return id;
	}

	public long getLength() {
		return length;
	}

	public String getSegmentFilename() {
		return "segment" + id;
	}

	/**
	 * @return the Range header that asks for the whole segment
	 */
	public HTTPHeader getRangeHeader() {
		return getRangeHeader(0L);
	}

	/**
	 * @return the Range header that asks for the rest of the segment, after the bytes held
	 */
	public HTTPHeader getRangeHeader(long held) {
		return new HTTPHeader("Range", "bytes=" + (offset + held) + "-" + (offset + length - 1));
	}

	public boolean matchesSegmentMD5(String segmentMD5) {
		return md5.equalsIgnoreCase(segmentMD5);
	}

	public boolean matchesLengthAndMD5(long segmentLength, String segmentMD5) {
		return length == segmentLength && matchesSegmentMD5(segmentMD5);
	}
}
