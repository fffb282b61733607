package com.calsatro.util;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.Crypt;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CryptUtil{
	public static final String ENCODED_EXTENSION = "enc";

	private static Image missingImage;

	static{
		// Placeholder image: a red cross
		missingImage = JAdvImageFactory.newImageARGB(100, 100);
		Graphics2D g2 = (Graphics2D) missingImage.getGraphics();
		g2.setColor(Color.RED);
		g2.setStroke(new BasicStroke(3.0f));
		g2.drawLine(0, 0, 99, 99);
		g2.drawLine(0, 99, 99, 0);
	}

	public static String addExtension() {
		return "." + ENCODED_EXTENSION;
	}

	public static boolean isEncoded(File file) {
		return ENCODED_EXTENSION.equals(FileLibrary.getExtension(file));
	}
	
	public static boolean isEncoded(String filename) {
		return filename.endsWith(addExtension());
	}
	
	public static String stripExtension(String filename) {
		String extension = addExtension();
		if(filename.endsWith(extension)){
			return filename.substring(0, filename.length() - extension.length());
		}else{
			LoggingManager.warn(CryptUtil.class, "No extension to strip for: " + filename);
			return filename;
		}
	}

	public static byte[] decrypt(File tmp, String password) throws IOException {
		FileInputStream stream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream((int) tmp.length());
		try {
			stream = new FileInputStream(tmp);
			Crypt.largePasswordDecrypt(stream,baos, Crypt.getRawMD5(password == null ? new byte[0]: password.getBytes()));
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception ok) {
			}
		}
		return baos.toByteArray();
	}

	public static byte[] decrypt(byte[] readBytes, String password) throws IOException {
		ByteArrayInputStream stream = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(readBytes.length);
		try {
			stream = new ByteArrayInputStream(readBytes);
			Crypt.largePasswordDecrypt(stream,baos, Crypt.getRawMD5(password == null ? new byte[0]: password.getBytes()));
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception ok) {
			}
		}
		return baos.toByteArray();
	}

	public static void encrypt(byte[] readBytes, File tmp, String password) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(readBytes);
		FileOutputStream stream = new FileOutputStream(tmp);
		try {
			Crypt.largePasswordEncrypt(bais, stream, Crypt.getRawMD5(password == null ? new byte[0]: password.getBytes()));
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception ok) {
			}
		}
	}

	public static Image getMissingImage(){
		return missingImage;
	}
	public static void setMissingImage(Image ck){
		missingImage = ck;
	}

	public static boolean isZipped(byte[] data) {
		String id = "PK\u0003\u0004";
		int length = id.length();
		if(data.length < length)
			return false;
		else{
			byte[] b = new byte[length];
			System.arraycopy(data, 0, b, 0, length);
			String bString = new String(b);
			return bString.equals(id);
		}
	}

	private CryptUtil() {}

	public static interface Encryptable{
		boolean isEncrypted();
		void setEncrypted(boolean b);
	}
}
