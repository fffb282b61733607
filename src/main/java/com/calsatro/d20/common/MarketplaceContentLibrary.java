/*
 * Works out the info and thumbnail files stored beside a content file, and shows the error dialog
 * for an import that ran out of memory.
 */
package com.calsatro.d20.common;

import com.calsatro.common.FileLibrary;

import java.awt.Component;
import java.io.File;

public class MarketplaceContentLibrary {

	public static final String INFO_EXTENSION = "info";
	
	public static final String THUMBNAIL_EXTENSION = "png";

	/**
	 * Keeps the folder and the base name and swaps in the new extension. A file with no parent
	 * gives a bare relative name, because File treats a null parent as absent.
	 */
	private static File siblingWithExtension(File file, String extension){
		final File folder = file.getParentFile();
		final String basename = FileLibrary.snipExtension(file.getName());
		return new File(folder, basename + "." + extension);
	}
	
	public static File defineInfoFile(File file){
		return siblingWithExtension(file, INFO_EXTENSION);
	}
	
	public static File defineThumbnailFile(File file){
		return siblingWithExtension(file, THUMBNAIL_EXTENSION);
	}
	
	public static void showOutOfMemoryOnImport(Component parent, OutOfMemoryError oom) {
		D20LF.OOM throwable = new D20LF.OOM(oom);
		D20LF.Dlg.showError(parent, throwable);
	}

}
