package com.lorbenix.jadvanced.modular.control;

/**
 * No module behavior is installed under the given key.
 */
public class BehaviorNotInstalledException extends Exception {
	public BehaviorNotInstalledException(String mapKey) {
		super("No module behavior is installed under the key: " + mapKey);
	}
}
