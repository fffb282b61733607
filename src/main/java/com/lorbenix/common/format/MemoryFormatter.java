package com.lorbenix.common.format;

import java.text.DecimalFormat;

/**
 * Writes a number of bytes for people: "512 B", "1.5 KB", "12.3 MB", "2 GB" (units of 1024).
 */
public final class MemoryFormatter {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	private MemoryFormatter() {
		// NO INSTANTIATION OF CLASS
	}

	public static String parse(long bytes) {
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.#").format(value) + " " + UNITS[unit];
	}
}
