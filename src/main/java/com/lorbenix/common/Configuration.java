package com.lorbenix.common;

/**
 * Settings of the platform the program runs on.
 */
public final class Configuration {

	/**
	 * The platform's line separator.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator", "\n");

	private Configuration() {
		// NO INSTANTIATION OF CLASS
	}
}
