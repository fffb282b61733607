package com.calsatro.res;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts file names that end in one of VALID_EXT. The directory is ignored.
 */
public final class ValidRESExtensionFilenameFilter implements FilenameFilter {
	public static final String[] VALID_EXT = new String[] { "png", "gif", "jpg", "jpeg", "tif", "tiff" };

	public static boolean hasImageExtension(File file) {
		return hasImageExtension(file.getName());
	}

	public static boolean hasImageExtension(String filename) {
		String lowerCaseName = filename.toLowerCase(Locale.ROOT);
		for (String ext : VALID_EXT) {
			// The test ignores case and requires a dot before the extension.
			// So "a.PNG" is accepted and "xpng" is rejected.
			if (lowerCaseName.endsWith("." + ext))
				return true;
		}
		return false;
	}

	@Override
	public boolean accept(File dir, String name) {
		return hasImageExtension(name);
	}
}
