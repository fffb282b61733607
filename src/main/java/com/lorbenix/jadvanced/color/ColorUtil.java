package com.lorbenix.jadvanced.color;

import java.awt.Color;

/**
 * Turns colors into text and back, as "red,green,blue" with each part from 0 to 255.
 */
public final class ColorUtil {
	private ColorUtil() {
	}

	public static String getRGB(Color color) {
		return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
	}

	/**
	 * @throws NumberFormatException if the text is not three numbers separated by commas
	 * @throws IllegalArgumentException if a part is outside 0 to 255
	 */
	public static Color getColor(String rgb) {
		String[] parts = rgb.split(",");
		if (parts.length != 3)
			throw new NumberFormatException("Expected red,green,blue: " + rgb);
		return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
				Integer.parseInt(parts[2].trim()));
	}
}
