package com.lorbenix.common.format;

import java.text.DecimalFormat;

/**
 * Writes a number for people: at most two decimals, and the infinite ones as the sign for
 * infinity.
 */
public final class FloatFormat {

	private FloatFormat() {
		// NO INSTANTIATION OF CLASS
	}

	public static String format(double value) {
		if (Double.isInfinite(value)) {
			return value > 0 ? "\u221E" : "-\u221E";
		}
		return new DecimalFormat("0.##").format(value);
	}
}
