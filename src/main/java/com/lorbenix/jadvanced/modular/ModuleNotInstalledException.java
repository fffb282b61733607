package com.lorbenix.jadvanced.modular;

/**
 * No module is installed under the given key.
 */
public class ModuleNotInstalledException extends Exception {
	public ModuleNotInstalledException(String mapKey) {
		super("No module is installed under the key: " + mapKey);
	}
}
