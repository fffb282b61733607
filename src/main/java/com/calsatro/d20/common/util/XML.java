/*
 * A static facade over XStream for turning objects into XML and back. It handles strings, writers
 * and readers, byte arrays (optionally GZIP-compressed) and files (optionally zipped as a single
 * entry). Overloads without an XStream argument use one shared instance, built lazily by
 * ensureInitialized with ProxyJavaBeanConverter registered. Failures inside XStream are wrapped in
 * XMLException. An IOException from closing streams is held until the finally block has run, then
 * rethrown.
 */
package com.calsatro.d20.common.util;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.exception.XMLException;
import com.evrenix.common.util.Zipper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.alias.ClassMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class XML {
	private static boolean initialized = false;
	private static XStream xstream;

	// Not meant to be instantiated
	private XML() {}

	/**
	 * A null loader leaves XStream's own class loader in place. The converter records property
	 * classes under the attribute name "class", which it also reads back.
	 */
	public static XStream buildXStream(final ClassLoader loader) {
		final XStream xstream = new XStream();
		
		if (null != loader)
			xstream.setClassLoader(loader);

		final ClassMapper classMapper = xstream.getClassMapper();
		xstream.registerConverter(new ProxyJavaBeanConverter(classMapper, "class"), -5);

		return xstream;
	}
	/**
	 * Synchronized so that concurrent first calls build only one shared XStream.
	 */
	private static synchronized void ensureInitialized() {
		if(!initialized) {
			xstream = buildXStream(null);
			initialized = true;
		}
	}

	public static String toXML(Object obj) throws XMLException {
		ensureInitialized();

		try {
			return xstream.toXML(obj);
		} catch(Throwable e) {
			throw new XMLException(e.getMessage(), e);
		}
	}

	public static void toXML(Object obj, Writer writer) throws XMLException {
		ensureInitialized();
		toXML(obj, writer, XML.xstream);
	}

	public static void toXML(Object obj, Writer writer, XStream xstream) throws XMLException {
		try {
			xstream.toXML(obj, writer);
		} catch(Throwable e) {
			throw new XMLException(e.getMessage(), e);
		}
	}

	public static void toXML(Object obj, File file) throws XMLException, IOException {
		toXML(obj, file, false);
	}

	public static byte[] toXML(Object obj, boolean shouldGZip) throws XMLException, IOException {
		ensureInitialized();

		return toXML(obj, shouldGZip, XML.xstream);
	}

	/**
	 * Closing the writer in finally flushes the OutputStreamWriter and, when zipping, finishes the
	 * GZIP trailer before the bytes are read. If toXML throws, any close error is dropped and the
	 * XMLException propagates instead.
	 */
	public static byte[] toXML(Object obj, boolean shouldGZip, XStream xstream) throws XMLException, IOException {
		ByteArrayOutputStream stream = null;
		Writer writer = null;
		IOException caught = null;
		try {
			stream = new ByteArrayOutputStream(2048);
 			// Both branches use the platform default charset, the same one fromXML(byte[]) reads
 			// with.
 			if(shouldGZip)
				writer = new OutputStreamWriter(new GZIPOutputStream(stream));
			else
				writer = new OutputStreamWriter(stream);
			toXML(obj, writer, xstream);
		} finally {
			if(null!=writer)
				try {
					writer.close();
				} catch (IOException exc) {
					caught = exc;
				}
		}

		if(null!=caught)
			throw caught;

		return stream.toByteArray();
	}

	// Name of the single entry inside zipped files
	private static final String ZIP_ENTRY_NAME = "xmlEncodedObj";
	/**
	 * Writes either a plain XML file or a zip holding one entry named xmlEncodedObj, which
	 * fromXML(File) expects.
	 */
	public static void toXML(Object obj, File file, boolean shouldZip) throws XMLException, IOException {
		// Make sure the path will be able to accomodate the file
		FileLibrary.ensurePathExists(file);

		// Open a writer
		Writer writer = null;
		IOException caught = null;
		Zipper zipper = null;
		try {
			if(shouldZip) {
				zipper = new Zipper(file);
				writer = new OutputStreamWriter(zipper.outputStreamFor(ZIP_ENTRY_NAME));
			} else {
				writer = new FileWriter(file);
			}

			// Write the XML to the writer
			toXML(obj, writer);
		} finally {
			// The writer is closed before the zipper so the entry's data is flushed while the zip
			// is still open. If both closes fail, only the first error is rethrown.
			if(null!=writer)
				try {
					writer.close();
				} catch (IOException exc) {
					caught = exc;
				}

			if(null!=zipper)
				try {
					zipper.close();
				} catch (IOException exc) {
					if(null==caught)
						caught = exc;
				}

		}

		if(null!=caught)
			throw caught;
	}


	public static Object fromXML(String xml) throws XMLException {
		ensureInitialized();

		try {
			return xstream.fromXML(xml);
		} catch(Throwable e) {
			throw new XMLException(e.getMessage(), e);
		}
	}

	public static Object fromXML(Reader reader) throws XMLException {
		ensureInitialized();
		return fromXML(reader, XML.xstream);
	}

	public static Object fromXML(Reader reader, XStream xstream) throws XMLException {
		try {
			return xstream.fromXML(reader);
		} catch(Throwable exc) {
			throw new XMLException("Failed to decode XML", exc);
		}
	}

	public static Object fromXML(File file) throws XMLException, IOException {
		Reader reader = null;
		IOException caught = null;
		Zipper zipper = null;
		Object result;
		try {
			// FileLibrary decides the format here, so zipped and plain files written by toXML(obj,
			// file, shouldZip) both read back.
			if(FileLibrary.isFileZipped(file)) {
				zipper = new Zipper(file);
				reader = new InputStreamReader(zipper.inputStreamFor(ZIP_ENTRY_NAME));
			} else {
				reader = new FileReader(file);
			}

			result = fromXML(reader);
		} finally {
			if(null!=reader)
				try {
					reader.close();
				} catch (IOException exc) {
					caught = exc;
				}

			if(null!=zipper)
				try {
					zipper.close();
				} catch (IOException exc) {
					if(null==caught)
						caught = exc;
				}
		}

		if(null!=caught)
			throw caught;

		return result;
	}

	/**
	 * Tests for the two-byte GZIP magic number 0x1f 0x8b. Null or arrays shorter than two bytes
	 * count as not compressed.
	 */
	public static boolean isGZipped(byte[] content) {
		if(null==content || content.length<2)
			return false;
		
		return content[0]==(byte)0x1f && content[1]==(byte)0x8b;
	}
	
	public static Object fromXML(byte[] saveData) throws XMLException, IOException {
		ensureInitialized();
		return fromXML(saveData, XML.xstream);
	}

	/**
	 * Compressed or plain input is detected from the bytes themselves, so callers need not know
	 * how the data was saved. A close failure is rethrown only after decoding has succeeded.
	 */
	public static Object fromXML(byte[] saveData, XStream xstream) throws XMLException, IOException {
		Reader reader = null;
		IOException caught = null;
		Object result;
		try {
			if(isGZipped(saveData))
				reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(saveData)));
			else
				reader = new InputStreamReader(new ByteArrayInputStream(saveData));

			result = fromXML(reader, xstream);
		} finally {
			if(null!=reader)
				try {
					reader.close();
				} catch (IOException e) {
					caught = e;
				}
		}

		if(null!=caught)
			throw caught;

		return result;
	}
}
