package com.calsatro.util;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.Crypt;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class CryptUtil
{

	public static final String ENCODED_EXTENSION = "enc";

	public static interface Encryptable extends Serializable
	{

		public abstract boolean isEncrypted();

		public abstract void setEncrypted(boolean encrypted);
	}

    public static String addExtension()
    {return '.' + ENCODED_EXTENSION;}

	public static boolean isEncoded(File file)
	{return ENCODED_EXTENSION.equals(FileLibrary.getExtension(file));}

	public static boolean isEncoded(String path)
	{return path.endsWith(addExtension());}

	public static String stripExtension(String path)
	{
		final String extension = addExtension(); 
		if(path.endsWith(extension))
			return path.substring(0, path.length()-extension.length());
		LoggingManager.warn(CryptUtil.class, "No extension to strip for: "+path);
		return path;
	}

	private static void ensureAvailable(InputStream inputX) throws IOException
	{if(0==inputX.available())throw new EOFException("This data is not available.");}
	
	public static byte[] decrypt(File cryptFile, String password) throws IOException
	{
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream((int)cryptFile.length());
		try
		{
			in = new FileInputStream(cryptFile);
			ensureAvailable(in);
			Crypt.largePasswordDecrypt(in, out, Crypt.getRawMD5(null != password ? password.getBytes() : new byte[0]));
		}
		finally
		{
			try
			{if(in != null)in.close();}
			catch(Exception ignored){}
		}
		return out.toByteArray();		
	}
	
	public static byte[] decrypt(byte[] cryptData, String password) throws IOException
	{
		ByteArrayInputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(cryptData.length);
		try
		{
			in = new ByteArrayInputStream(cryptData);
			ensureAvailable(in);
			Crypt.largePasswordDecrypt(in, out, Crypt.getRawMD5(null != password ? password.getBytes() : new byte[0]));
		}
		finally
		{
			try
			{if(in != null)in.close();}
			catch(Exception ignored){}
		}
		return out.toByteArray();		
	}
	
	public static void encrypt(byte[] data, File cryptFile, final String password) throws IOException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		FileOutputStream out = new FileOutputStream(cryptFile);
		try
		{
			Crypt.largePasswordEncrypt(in, out, Crypt.getRawMD5(password.getBytes()));
		}
		finally
		{
			try
			{if(out != null)out.close();}
			catch(Exception ignored){}
		}
	}
	
	private static BufferedImage missingImage;
	
	static
	{
		missingImage = JAdvImageFactory.newImageARGB(100, 100);
		
		Graphics2D g2d = (Graphics2D)missingImage.getGraphics();
		g2d.setColor(Color.RED);
		g2d.setStroke(new BasicStroke(3f));
		
		g2d.drawLine(0, 0, 99, 99);
		g2d.drawLine(0, 99, 99, 0);
	}
	
	public static BufferedImage getMissingImage(){return missingImage;}

	public static void setMissingImage(BufferedImage newImage)
	{missingImage = newImage;}
	
	public static boolean isZipped(byte[] data)
  	{
  	    String MAGIC = "PK\u0003\u0004";
		int magicCount = MAGIC.length();
  	    
  	    if(data.length < magicCount)
  	    	return false;
  	    
  	    byte[] header = new byte[magicCount]; 
  	    System.arraycopy(data, 0, header, 0, magicCount);
  	    
  	    return (new String(header)).equals(MAGIC);
  	}
	
 	private CryptUtil(){}
}
