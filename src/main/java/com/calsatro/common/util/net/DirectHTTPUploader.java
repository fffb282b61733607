package com.calsatro.common.util.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the body of an upload straight to the connection, as it is produced.
 */
public interface DirectHTTPUploader {
	public void writeTo(OutputStream out) throws IOException;
}
