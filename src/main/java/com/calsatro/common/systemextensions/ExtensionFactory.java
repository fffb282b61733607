package com.calsatro.common.systemextensions;

/**
 * Tells which native extensions the platform the program runs on can have.
 */
public final class ExtensionFactory {

	private ExtensionFactory() {
		// NO INSTANTIATION OF CLASS
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
