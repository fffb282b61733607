/*
 * Holds the settings for importing creature images: the target module (default "Imported"), the
 * image format (default "PNG"), and the border and background colours (default white and black).
 * Setters store any value, null included, without validation.
 */
package com.calsatro.d20.dm.options;

import java.awt.Color;

public final class D20PreferenceModel_ImportCreatureImage {

	private String module = "Imported";

	private String imageFormat = "PNG";

	private Color colorBorder = Color.WHITE;

	private Color colorBackground = Color.BLACK;

	public D20PreferenceModel_ImportCreatureImage() {
	}

	public String getModule() {
		return this.module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getImageFormat() {
		return this.imageFormat;
	}

	public void setImageFormat(String format) {
		this.imageFormat = format;
	}

	public Color getColorBorder() {
		return this.colorBorder;
	}

	public void setColorBorder(Color borderColor) {
		this.colorBorder = borderColor;
	}

	public Color getColorBackground() {
		return this.colorBackground;
	}

	public void setColorBackground(Color backgroundColor) {
		this.colorBackground = backgroundColor;
	}

}
