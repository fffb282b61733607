package com.calsatro.common.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows directories and the files with one extension (given without
 * the dot, compared ignoring case); "*" or "*.*" shows all files.
 */
public class FileFilterForExtension extends FileFilter {

	private final String extension;
	private final String description;

	public FileFilterForExtension(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File f) {
		if (f.isDirectory() || "*".equals(extension) || "*.*".equals(extension)) {
			return true;
		}
		return f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
	}

	/**
	 * The extension, without the dot.
	 */
	public String getExtension() {
		return extension;
	}

	public String getDescription() {
		return description;
	}
}
