/*
 * Holds display settings for a product teaser: which parts to show, how many items go in a row,
 * their size and spacing, the background colour and the watermark opacity. Plain getters and
 * setters, with no validation, read and write each field.
 */
package com.calsatro.d20.dm.product;

import java.awt.Color;
import java.io.Serializable;

/**
 * Every field is a primitive or an AWT Color, and Color is itself Serializable, so the whole
 * object can be serialized as it stands.
 */
public class ProductTeaserModel implements Serializable {
	private boolean enabled = false;
	private boolean showImage = true;
	private boolean showNumber = false;
	private boolean showWatermark = true;
	private boolean showList = false;
	/**
	 * Starts at five items per row, each 100 units in size with a gap of 4 between them; setters
	 * accept any int, including zero or negatives.
	 */
	private int perRow = 5;
	private int dim = 100;
	private int gap = 4;
	private Color bg = Color.WHITE;

	/**
	 * The default is half opacity; the setter does not clamp the value to the 0 to 1 range.
	 */
	private float watermarkOpacity = 0.5f;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isShowImage() {
		return showImage;
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
	}

	public boolean isShowNumber() {
		return showNumber;
	}

	public void setShowNumber(boolean showNumber) {
		this.showNumber = showNumber;
	}

	public boolean isShowWatermark() {
		return showWatermark;
	}

	public void setShowWatermark(boolean showWatermark) {
		this.showWatermark = showWatermark;
	}

	public boolean isShowList() {
		return showList;
	}

	public void setShowList(boolean showList) {
		this.showList = showList;
	}

	public int getPerRow() {
		return perRow;
	}

	public void setPerRow(int perRow) {
		this.perRow = perRow;
	}

	public int getDim() {
		return dim;
	}

	public void setDim(int dim) {
		this.dim = dim;
	}

	public int getGap() {
		return gap;
	}

	public void setGap(int gap) {
		this.gap = gap;
	}

	public Color getBg() {
		return bg;
	}

	public void setBg(Color bg) {
		this.bg = bg;
	}

	public float getWatermarkOpacity() {
		return watermarkOpacity;
	}

	public void setWatermarkOpacity(float watermarkOpacity) {
		this.watermarkOpacity = watermarkOpacity;
	}
}
