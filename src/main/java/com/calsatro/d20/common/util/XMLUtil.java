/*
 * Reads and writes objects as XML files or byte arrays, first through the XML helper and, when
 * that throws, through java.beans.XMLDecoder as a legacy fallback. It also picks the file a
 * resource should be saved to. guaranteeSourceFile either reuses a source whose base name still
 * matches, or finds a free name in the resource folder by prefixing '^', and then makes sure the
 * parent path exists. XMLExceptionListener records whether the legacy decoder reported any error,
 * so decodeLegacy can reject corrupt input.
 */
package com.calsatro.d20.common.util;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.XMLLibrary;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XMLUtil {
	private XMLUtil(){}

	public static void encode(final Object toEncode, final File file) throws Exception {
		XML.toXML(toEncode,file);
	}

	/**
	 * Any exception from the primary parser, not only a format mismatch, sends the file through
	 * the legacy XMLDecoder. Errors there go to the listener and are logged rather than thrown.
	 */
	public static Object decode(final File file) throws Exception {
		try {
			return XML.fromXML(file);
		} catch (Exception writeFailed) {
			LoggingManager.warn(XMLUtil.class, "Attempted legacy XML");
			FileInputStream fis = new FileInputStream(file);
			XMLDecoder decoder = new XMLDecoder(fis, createExceptionListener("decoding"));
			try {
				return decoder.readObject();
			} finally {
				decoder.close();
			}
		}
	}

	private static ExceptionListener createExceptionListener(final String tense){
		return new ExceptionListener() {
			public void exceptionThrown(Exception e) {
				LoggingManager.severe(XMLUtil.class, "Exception during " + tense, e);
			}
		};
	}

	/**
	 * Leave {@code source} {@code null} to create new file.<br>
	 * 
	 * @throws IOException
	 */
	public static File guaranteeSourceFile(final File source, final String resPath, final String name, final String extension) throws IOException {
		// Name and extension are joined with nothing between, so a dot has to be part of
		// extension, e.g. "goblin" and ".xml" give "goblin.xml".
		final String newFileName = name+extension;
		
		File out = null;
		if( source == null ){
			out = uniqueFile(resPath, newFileName);
		} else {
			out = refineFilename(source, resPath, newFileName, extension);
		}
		
		// Both branches end here, so parent folders exist before the caller writes, even when an
		// existing source is reused.
		FileLibrary.ensurePathExists(out);
		
		
		return out;
	}

	private static File uniqueFile(String resPath, String newFileName) throws IOException {
		final StringBuffer filenameBuffer = new StringBuffer(newFileName);
		File newFile = new File( resPath, newFileName );
		int ii=0;
		// Each collision prepends one '^': "map.xml", then "^map.xml", "^^map.xml" and so on. The
		// 101st prefixed name is built but never checked, so the loop gives up after 100
		// alternatives and the message reports 100.
		while( newFile.exists() ){
			LoggingManager.info(XMLUtil.class, "Filename collided: "+newFile.getAbsolutePath() );
			filenameBuffer.insert(0, '^');
			newFile = new File(resPath, filenameBuffer.toString());
			++ii;
			if( ii > 100 ){
				throw new IOException("Failsafe reached, failed to add after "+(ii-1)+" tries");
			}
		}
		return newFile;
	}



	public static File refineFilename(final File source, final String resPath, final String newFileName, final String extension) throws IOException {
		File out;
		
		final String baseName = baseName(source.getName(), extension);
		
		final String compare = baseName(newFileName, extension);
		
		final boolean same = baseName.equals(compare);
		// When the new name has the same base as the source, the source file itself is returned,
		// even if it lies outside resPath. Otherwise a fresh non-colliding file in resPath is
		// chosen.
		if( same ){
			out = source;
		} else {
			out = uniqueFile(resPath, newFileName) ;
		}
		return out;
	}

	private static String baseName(final String name, final String extension) {
		// Cuts at the first occurrence of extension, so "a.xml.xml" yields "a". A name without the
		// extension makes indexOf return -1, and substring throws StringIndexOutOfBoundsException.
		return name.substring(0,name.indexOf(extension));
	}

	private static Object decodeLegacy(final InputStream in, final boolean throwIfInvalid) throws VerificationException {
		Object parsedObject = null;
		XMLExceptionListener el = new XMLExceptionListener("decoding");
		XMLDecoder decoder=new XMLDecoder(in , new Object(), el);
		parsedObject = decoder.readObject();
		
		// The listener is checked only after readObject, so an error reported at any point in the
		// read becomes a VerificationException when throwIfInvalid is set. Otherwise the object is
		// returned regardless.
		if( throwIfInvalid ){
			if( el.isTripped() ){
				String problem = "XML is corrupt - if the problem persists contact support";
				throw new VerificationException(problem);
			}
		}
		return parsedObject;
	}

	public static class XMLExceptionListener implements ExceptionListener{
		private final String tense;
		
		/**
		 * volatile so a flag set by exceptionThrown is seen by whichever thread later calls
		 * isTripped.
		 */
		private volatile boolean tripped;
		
		public XMLExceptionListener(String tense) {
			this.tense = tense;
			this.tripped = false;
		}
		
		@Override
		public void exceptionThrown(Exception e) {
			String error = "Error "+tense+" XML: "+e.getMessage();
			// The stack trace is logged only when logging is enabled at level 10000 for this
			// class; otherwise only the message and the exception's class name are written.
			if(LoggingManager.isLoggingEnabled(XMLExceptionListener.class, 10000)){
				LoggingManager.warn(XMLExceptionListener.class, error, e);
			} else {
				LoggingManager.warn(XMLExceptionListener.class, error + " ("+e.getClass().getName()+")");
			}
			
			this.tripped = true;
		}
		
		public boolean isTripped(){
			return this.tripped;
		}
	}

	/**
	 * Byte-array counterpart of decode whose legacy path goes through decodeLegacy, so with
	 * throwIfInvalid set a decoder error becomes a VerificationException. The stream is closed in
	 * the finally block whatever the outcome.
	 */
	public static Object legacyDecodeXML(byte[] xml, final boolean throwIfInvalid) throws Exception {
		try{
			return XML.fromXML(xml);
		} catch (Exception writeFailed) {
			LoggingManager.warn(XMLUtil.class, "Attempted legacy XML");
			InputStream in = new ByteArrayInputStream(xml);
			try{
				return XMLUtil.decodeLegacy(in, throwIfInvalid);
			} finally {
				if(null != in){
					try {
						in.close();
					} catch (Exception e) {
						LoggingManager.severe(XMLLibrary.class, "Failed to close input stream", e);
					}
				}
			}
		}

	}


}
