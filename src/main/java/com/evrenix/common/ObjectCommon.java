package com.evrenix.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import com.calsatro.common.ObjectLibrary;

/**
 * The object helpers under the names that the evrenix code calls; the work is ObjectLibrary's.
 */
public final class ObjectCommon {

	private ObjectCommon() {
		// NO INSTANTIATION OF CLASS
	}

	/**
	 * @see ObjectLibrary#pipeStreams(InputStream, OutputStream, int, boolean)
	 */
	public static long pipeStreams(InputStream in, OutputStream out, int bufferSize, boolean close) throws IOException {
		return ObjectLibrary.pipeStreams(in, out, bufferSize, close);
	}

	/**
	 * The messages of t and its causes, each told once.
	 */
	public static String summarizeException(Throwable t) {
		return ObjectLibrary.buildCollapsedExceptionMessage(t);
	}

	/**
	 * The elements joined by ", ".
	 */
	public static String formatList(Collection list) {
		return ObjectLibrary.formatCollection(list, ", ");
	}
}
