package com.calsatro.lf.image;

import java.awt.image.BufferedImage;

/**
 * Caches one rendered image together with the size and rotation it was rendered for.
 */
public class BufferedImageWrapper {
	private BufferedImage image;
	private int width;
	private int height;
	private int rotation;

	public void poke(BufferedImage image, int width, int height, int rotation) {
		this.image = image;
		this.width = width;
		this.height = height;
		this.rotation = rotation;
	}

	/**
	 * The cached image, or null.
	 */
	public BufferedImage peek() {
		return image;
	}

	/**
	 * Whether an image is cached for exactly this size and rotation.
	 */
	public boolean validate(int width, int height, int rotation) {
		return null != image && this.width == width && this.height == height && this.rotation == rotation;
	}

	public void reset() {
		image = null;
	}
}
