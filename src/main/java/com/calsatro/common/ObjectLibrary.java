package com.calsatro.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.lorbenix.common.exception.InvalidStateException;
import com.lorbenix.common.util.ChecksummedData;

/**
 * Helpers for objects and bytes: copies through serialization, gzip, base64 and hex, digests, and
 * the text forms of collections and exceptions.
 */
public final class ObjectLibrary {

	public static final String NEW_LINE = System.getProperty("line.separator", "\n");

	/**
	 * The characters that trimTrailing takes as white space.
	 */
	public static final String WHITE_SPACE = " \t\r\n\f";

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ObjectLibrary() {
		// NO INSTANTIATION OF CLASS
	}

	// ------------------------------------------------------------------ serialization

	/**
	 * A deep copy of obj, made by serializing and deserializing it.
	 * 
	 * @throws InvalidStateException if obj (or something it holds) can't be serialized
	 */
	public static Object deepCloneUsingSerialization(Object obj) {
		if (obj == null) {
			return null;
		}
		return convertFromByteArrayUsingSerialization(convertToByteArrayUsingSerialization(obj));
	}

	/**
	 * @throws InvalidStateException if obj can't be serialized
	 */
	public static byte[] convertToByteArrayUsingSerialization(Object obj) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new InvalidStateException("Failed to serialize " + describe(obj), e);
		}
	}

	/**
	 * @throws InvalidStateException if data holds no serialized object that can be read here
	 */
	public static Serializable convertFromByteArrayUsingSerialization(byte[] data) {
		try {
			return readObject(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new InvalidStateException("Failed to deserialize " + data.length + " bytes", e);
		} catch (ClassNotFoundException e) {
			throw new InvalidStateException("Failed to deserialize " + data.length + " bytes", e);
		}
	}

	private static Serializable readObject(InputStream in) throws IOException, ClassNotFoundException {
		final ObjectInputStream objects = new ObjectInputStream(in);
		try {
			return (Serializable) objects.readObject();
		} finally {
			objects.close();
		}
	}

	private static String describe(Object obj) {
		return obj == null ? "null" : obj.getClass().getName();
	}

	// ------------------------------------------------------------------ gzip

	/**
	 * The object serialized into a gzip stream.
	 */
	public static byte[] gzipObject(Object obj) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
		out.writeObject(obj);
		out.close();
		return bytes.toByteArray();
	}

	public static byte[] gzipData(byte[] data) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	public static byte[] gunzipData(byte[] data) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length * 4);
		pipeStreams(new GZIPInputStream(new ByteArrayInputStream(data)), bytes, 4096, true);
		return bytes.toByteArray();
	}

	/**
	 * The object serialized into gzip, with a checksum of the zipped bytes.
	 */
	public static ChecksummedData generateZippedObject(Serializable obj) throws IOException {
		return new ChecksummedData(gzipObject(obj));
	}

	/**
	 * Reads back what generateZippedObject made.
	 * 
	 * @throws IOException if the checksum doesn't match or the data can't be read
	 */
	public static Serializable decodeZippedObject(ChecksummedData data) throws IOException, ClassNotFoundException {
		return readObject(new GZIPInputStream(new ByteArrayInputStream(data.getVerifiedData())));
	}

	// ------------------------------------------------------------------ text encodings

	public static String base64EncodeBytes(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Line breaks and other white space in text are skipped.
	 */
	public static byte[] base64DecodeString(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	/**
	 * Two lower-case hex digits a byte.
	 */
	public static String hexEncodeBytes(byte[] data) {
		final char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			chars[2 * i] = HEX[(data[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX[data[i] & 0xf];
		}
		return new String(chars);
	}

	/**
	 * @throws IllegalArgumentException if text is not an even number of hex digits
	 */
	public static byte[] hexDecodeString(String text) {
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + text.length());
		}
		final byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			final int high = Character.digit(text.charAt(2 * i), 16);
			final int low = Character.digit(text.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not a hex digit at " + (2 * i) + ": " + text);
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}

	/**
	 * Text as base64 of its UTF-8 bytes, gzipped first if zipped is set; decodeText with the same
	 * flag reads it back.
	 */
	public static String encodeText(String text, boolean zipped) throws IOException {
		final byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return base64EncodeBytes(zipped ? gzipData(data) : data);
	}

	public static String decodeText(String encoded, boolean zipped) throws IOException {
		final byte[] data = base64DecodeString(encoded);
		return new String(zipped ? gunzipData(data) : data, StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------ digests

	/**
	 * The MD5 digest of data, as lower-case hex.
	 */
	public static String md5Data(byte[] data) {
		return hexEncodeBytes(digester("MD5").digest(data));
	}

	/**
	 * @throws InvalidStateException if the JDK has no such algorithm
	 */
	static MessageDigest digester(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidStateException("No " + algorithm + " digest available", e);
		}
	}

	// ------------------------------------------------------------------ streams and classes

	/**
	 * Copies in to out until in ends, bufferSize bytes at a time; with close set, both streams
	 * are closed afterwards (also on failure).
	 * 
	 * @return the number of bytes copied
	 */
	public static long pipeStreams(InputStream in, OutputStream out, int bufferSize, boolean close) throws IOException {
		try {
			final byte[] buffer = new byte[bufferSize];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
			}
			out.flush();
			return total;
		} finally {
			if (close) {
				try {
					in.close();
				} finally {
					out.close();
				}
			}
		}
	}

	/**
	 * Loads className from the jar in a class loader of its own (a child of this class's loader),
	 * which is handed back in loaderOut[0] when loaderOut is not empty.
	 * 
	 * @param initialize whether the class is initialized as it is loaded
	 */
	public static Class extractClassFromJarInOwnClassloader(File jar, String className, ClassLoader[] loaderOut,
			boolean initialize) throws IOException, ClassNotFoundException {
		if (!jar.isFile()) {
			throw new IOException("No such jar: " + jar.getAbsolutePath());
		}
		final URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
				ObjectLibrary.class.getClassLoader());
		if (loaderOut != null && loaderOut.length > 0) {
			loaderOut[0] = loader;
		}
		try {
			return Class.forName(className, initialize, loader);
		} catch (ClassNotFoundException | RuntimeException | Error e) {
			if (loaderOut == null || loaderOut.length == 0) {
				try {
					loader.close();
				} catch (IOException closeFailure) {
					e.addSuppressed(closeFailure);
				}
			}
			throw e;
		}
	}

	// ------------------------------------------------------------------ text forms

	/**
	 * A hash code that agrees with equalsIgnoreCase: each character is folded to upper and then to
	 * lower case, as equalsIgnoreCase compares them.
	 */
	public static int hashIgnoreCase(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	/**
	 * The elements' toString() joined by the separator.
	 */
	public static String formatCollection(Collection collection, String separator) {
		if (collection == null) {
			return "null";
		}
		final StringBuilder buffer = new StringBuilder();
		for (Iterator it = collection.iterator(); it.hasNext();) {
			buffer.append(it.next());
			if (it.hasNext()) {
				buffer.append(separator);
			}
		}
		return buffer.toString();
	}

	public static String formatList(Collection list, String separator) {
		return formatCollection(list, separator);
	}

	public static String formatArray(Object[] array, String separator) {
		if (array == null) {
			return "null";
		}
		return formatCollection(java.util.Arrays.asList(array), separator);
	}

	/**
	 * The messages of t and of its causes, one a line, each told once; a throwable without a
	 * message is named by its class.
	 */
	public static String buildCollapsedExceptionMessage(Throwable t) {
		final StringBuilder buffer = new StringBuilder();
		String previous = null;
		for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
			String message = cause.getMessage();
			if (message == null || message.trim().length() == 0) {
				message = cause.getClass().getName();
			}
			message = message.trim();
			if (previous != null && previous.contains(message)) {
				continue;
			}
			if (buffer.length() > 0) {
				buffer.append('\n');
			}
			buffer.append(message);
			previous = message;
		}
		return buffer.toString();
	}

	/**
	 * The stack trace of t, with its causes, as printStackTrace writes it.
	 */
	public static String captureStackTrace(Throwable t) {
		final StringWriter text = new StringWriter();
		final PrintWriter out = new PrintWriter(text);
		t.printStackTrace(out);
		out.flush();
		return text.toString();
	}

	/**
	 * text without the characters of trimChars at its end.
	 */
	public static String trimTrailing(String text, String trimChars) {
		int end = text.length();
		while (end > 0 && trimChars.indexOf(text.charAt(end - 1)) >= 0) {
			end--;
		}
		return text.substring(0, end);
	}
}
