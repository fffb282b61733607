package com.lorbenix.common.util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import com.calsatro.common.FileLibrary;

/**
 * Remembers, under a key of the caller's, the directory that a file chooser last used, in a
 * properties file that keeps it between runs.
 */
public class FilePathMemory {

	private final File file;
	private final Properties paths = new Properties();

	public FilePathMemory(File file) {
		this.file = file;
		FileLibrary.loadProperties(paths, file);
	}

	/**
	 * @return the path remembered under key, or null
	 */
	public synchronized String getPath(String key) {
		return key == null ? null : paths.getProperty(key);
	}

	/**
	 * Remembers path under key and saves the memory.
	 */
	public synchronized void setPath(String key, String path) throws IOException {
		paths.setProperty(key, path);
		FileLibrary.storeProperties(paths, file, null);
	}
}
