/*
 * Stand-in for JxBrowser's Environment (JxBrowser is not to be had): what system the program runs
 * on.
 */
package com.teamdev.jxbrowser.os;

public final class Environment {
	private Environment() {
	}

	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
