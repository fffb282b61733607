package com.lorbenix.common.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.zip.CRC32;

/**
 * Bytes sent or stored together with their CRC-32, so that damage is found when they are read.
 */
public class ChecksummedData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] data;
	private final long checksum;

	public ChecksummedData(byte[] data) {
		this.data = data.clone();
		this.checksum = checksum(this.data);
	}

	/**
	 * @throws IOException if the bytes no longer match their checksum
	 */
	public byte[] getVerifiedData() throws IOException {
		if (checksum(data) != checksum) {
			throw new IOException("Checksum mismatch in " + data.length + " bytes of data");
		}
		return data.clone();
	}

	private static long checksum(byte[] bytes) {
		final CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}
}
