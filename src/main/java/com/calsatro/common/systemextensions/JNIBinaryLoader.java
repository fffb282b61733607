package com.calsatro.common.systemextensions;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import com.calsatro.common.FileLibrary;

/**
 * Loads a native library named in a properties file: the value under the key is the library's
 * path, relative to the properties file's directory unless absolute.
 */
public final class JNIBinaryLoader {

	private JNIBinaryLoader() {
		// NO INSTANTIATION OF CLASS
	}

	/**
	 * @throws IOException if the properties can't be read or don't name the library
	 * @throws UnsatisfiedLinkError if the library can't be loaded
	 */
	public static void loadJNIBinary(File properties, String key) throws IOException {
		final Properties binaries = new Properties();
		FileLibrary.loadProperties(binaries, properties);
		final String path = binaries.getProperty(key);
		if (path == null) {
			throw new IOException("No native binary " + key + " in " + properties.getAbsolutePath());
		}
		File binary = new File(path);
		if (!binary.isAbsolute()) {
			binary = new File(properties.getAbsoluteFile().getParentFile(), path);
		}
		System.load(binary.getAbsolutePath());
	}
}
