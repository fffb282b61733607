/*
 * Encrypts and decrypts byte arrays and serialized objects with RSA in fixed-size chunks, and
 * strings with AES in CBC mode padded with spaces. RSA input is cut into 192-byte pieces, each
 * encrypted to a 256-byte block, and decryption reverses this and trims the output to its real
 * length. Cipher failures are wrapped in InvalidStateException, while size mismatches raise it
 * directly.
 */
package com.calsatro.util;

import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.exception.InvalidStateException;

import java.io.Serializable;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class Util
{
	private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String AES_TRANSFORMATION = "AES/CBC/NoPadding";
	private static final byte PAD_BYTE = 32;
	private static final int AES_BLOCK_SIZE = 16;
	
	/**
	 * The size checks below pass only for keys whose output block is 256 bytes, that is a 2048-bit
	 * modulus, and 192 stays under PKCS#1's limit of 256 - 11 = 245 plaintext bytes.
	 */
	private static final int RSA_PLAIN_BLOCK = 192;
	private static final int RSA_CIPHER_BLOCK = 256;

	public static final byte[] rsaEncryptObject(Serializable obj, PublicKey publicKey)
	{ return rsaEncryptData(ObjectLibrary.convertToByteArrayUsingSerialization(obj),
			publicKey);}
	public static final byte[] rsaEncryptObject(Serializable obj, PrivateKey privateKey)
	{ return rsaEncryptData(ObjectLibrary.convertToByteArrayUsingSerialization(obj),
			privateKey);}
	public static final byte[] rsaEncryptData(byte[] data, PublicKey publicKey)
	{ return rsaEncryptBlocks(data, publicKey);}
	public static final byte[] rsaEncryptData(byte[] data, PrivateKey privateKey)
	{ return rsaEncryptBlocks(data, privateKey);}
	

	public static final Serializable rsaDecryptObject(byte[] data, PrivateKey privateKey)
	{ return ObjectLibrary.convertFromByteArrayUsingSerialization(
			rsaDecryptData(data, privateKey));}
	public static final Serializable rsaDecryptObject(byte[] data, PublicKey publicKey)
	{ return ObjectLibrary.convertFromByteArrayUsingSerialization(
			rsaDecryptData(data, publicKey));}
	public static final byte[] rsaDecryptData(byte[] encryptedData, PrivateKey privateKey)
	{ return rsaDecryptBlocks(encryptedData, privateKey);}
	public static final byte[] rsaDecryptData(byte[] encryptedData, PublicKey publicKey)
	{ return rsaDecryptBlocks(encryptedData, publicKey);}

	private static final byte[] rsaEncryptBlocks(byte[] data, Key key)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			int dataBytes = data.length;

			if(dataBytes == 0)
				throw new InvalidStateException("Cannot encrypt data of length 0.");

			// Add one block after dividing to cover the remainder.
			int blocks = 1 + (dataBytes / RSA_PLAIN_BLOCK);

			// For 400 bytes, 1 + 400/192 = 3 blocks of 192, 192 and 16 bytes give 768 output
			// bytes; an exact multiple such as 384 ends with an empty piece that still encrypts to
			// a full 256-byte block.
			byte[] encryptedBuffer = new byte[blocks * RSA_CIPHER_BLOCK];

			// Do Cipher operation for each block of data.
			for (int block = 0; block < blocks; block++)
			{
				int doFinal;

				int offset = block * RSA_PLAIN_BLOCK;

				// Not the last block...
				if(block < (blocks - 1))
					doFinal = cipher.doFinal(data, offset, RSA_PLAIN_BLOCK,
							encryptedBuffer, block * RSA_CIPHER_BLOCK);
				else
					// Final block, use the remainder...
					doFinal = cipher.doFinal(data, offset, (dataBytes
							% RSA_PLAIN_BLOCK), encryptedBuffer, block
							* RSA_CIPHER_BLOCK);

				// Any other output size is rejected rather than letting blocks overlap or leave
				// gaps in the buffer.
				if(doFinal != RSA_CIPHER_BLOCK)
					throw new InvalidStateException(
							"Invalid RSA encryption assumption." + " Output block size: "
							+ doFinal + ", assumed: " + RSA_CIPHER_BLOCK);
			}
			return encryptedBuffer;
		}
		catch(InvalidStateException x)
		{
			// Rethrown unchanged so size errors are not reported as configuration errors.
			throw x;
		}
		catch(Exception x)
		{
			throw new InvalidStateException("Misconfigured security settings", x);
		}
	}

	private static final byte[] rsaDecryptBlocks(byte[] data, Key key)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			int dataBytes = data.length;

			if(dataBytes == 0)
				throw new InvalidStateException("Cannot decrypt data of length 0.");

			// Input must be whole 256-byte blocks, the layout rsaEncryptBlocks produces.
			if(dataBytes % RSA_CIPHER_BLOCK != 0)
				throw new InvalidStateException("Invalid RSA decryption assumption. "
						+ "Input data not a multiple of the assumed block size. "
						+ "Input data length: " + dataBytes + ", assumed block size: "
						+ RSA_CIPHER_BLOCK);

			int blocks = dataBytes / RSA_CIPHER_BLOCK;

			// Plaintext is written at 192-byte steps, so this buffer is larger than needed and is
			// trimmed below.
			byte[] decryptedBuffer = new byte[blocks * RSA_CIPHER_BLOCK];

			int sizeCheckAfterFinal = 0;

			for (int block = 0; block < blocks; block++)
			{
				int offset = block * RSA_CIPHER_BLOCK;

				sizeCheckAfterFinal = cipher.doFinal(data, offset,
						RSA_CIPHER_BLOCK, decryptedBuffer, block * RSA_PLAIN_BLOCK);

				// Only non-final blocks must decrypt to exactly 192 bytes; the last block's length
				// stays in sizeCheckAfterFinal.
				if((block < (blocks - 1)) && (sizeCheckAfterFinal != RSA_PLAIN_BLOCK))
					throw new InvalidStateException(
							"Invalid RSA decryption assumption." + " Output block size: "
							+ sizeCheckAfterFinal + ", assumed: "
							+ RSA_PLAIN_BLOCK);
			}

			// Three blocks ending in a 16-byte piece give 2*192 + 16 = 400 bytes.
			int fullSize = ((blocks - 1) * RSA_PLAIN_BLOCK)
					+ sizeCheckAfterFinal;

			if(fullSize < decryptedBuffer.length)
			{
				byte[] reducedBuffer = new byte[fullSize];

				System.arraycopy(decryptedBuffer, 0, reducedBuffer, 0, fullSize);

				decryptedBuffer = reducedBuffer;
			}
			return decryptedBuffer;
		}
		catch(InvalidStateException x)
		{
			throw x;
		}
		catch(Exception x)
		{
			throw new InvalidStateException("Misconfigured security settings", x);
		}
	}

	public static final byte[] simpleAESEncryptString(String s, SecretKey key, 
			IvParameterSpec aesParams)
	{
		// Decryption strips all trailing spaces, so trailing spaces in the input would be lost.
		if(s.endsWith(" "))
			throw new InvalidStateException("Unable to AES encrypt a data string "
					+ "that ends in spaces");
		byte[] data = s.getBytes();
		int length = data.length;
		// NoPadding needs whole 16-byte blocks: 20 bytes gives pad 4, new length 20 + 16 - 4 = 32,
		// and bytes 20 to 31 are filled with spaces.
		int pad = length % Util.AES_BLOCK_SIZE;
		if(pad!=0)
		{
			pad = (length+Util.AES_BLOCK_SIZE) - pad;
			byte[] padded = new byte [pad];
			System.arraycopy(data, 0, padded, 0, length);
			for(int x=length; x<pad; x++)
				padded[x] = Util.PAD_BYTE;
			data = padded;
		}
		
		try
		{
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, aesParams);
			return cipher.doFinal(data);
		}
		catch(Exception x)
		{
			throw new InvalidStateException("Misconfigured security settings", x);
		}
	}

	public static final String simpleAESDecryptString(byte[] cipherText, SecretKey key, 
			IvParameterSpec aesParams)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, aesParams);
			byte[] data = cipher.doFinal(cipherText);
			// Trailing space bytes are removed to undo the encryption padding.
			int end = data.length;
			while(end > 0 && data[end - 1] == Util.PAD_BYTE) end--;
			return (new String(data, 0, end));
		}
		catch(Exception x)
		{
			throw new InvalidStateException("Misconfigured security settings", x);
		}
	}
	
	private Util() {}
}
