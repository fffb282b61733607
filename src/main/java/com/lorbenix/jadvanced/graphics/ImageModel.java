package com.lorbenix.jadvanced.graphics;

import java.awt.Image;

/**
 * An image together with the key it is known by.
 */
public interface ImageModel {
	ImageKey getKey();

	Image getImage();

	/**
	 * A readable name for the image, used when reporting about it.
	 */
	String getHandle();
}
