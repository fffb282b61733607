package com.calsatro.res;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts file names that end in one of VALID_EXT. The directory is ignored.
 */
public final class ValidRESExtensionFilenameFilter implements FilenameFilter {
	public static final String[] VALID_EXT = new String[] { "png", "gif", "jpg", "jpeg", "tif", "tiff" };

	public static boolean hasImageExtension(File file) {
		return hasImageExtension(file.getName());
	}

	public static boolean hasImageExtension(String filename) {
		for (String ext : VALID_EXT) {
			// The test is case-sensitive and looks only at the end of the name, with no dot
			// required. So "a.PNG" is rejected and "xpng" is accepted.
			if (filename.endsWith(ext))
				return true;
		}
		return false;
	}

	@Override
	public boolean accept(File dir, String name) {
		return hasImageExtension(name);
	}
}
