package com.lorbenix.jadvanced.graphics;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Loads images by file name from one folder, each once.
 */
public final class ImageCache {
	private static String path = "";
	private static final Map<String, Image> images = new HashMap<String, Image>();

	private ImageCache() {
	}

	/**
	 * Sets the folder the images are read from and forgets those already read.
	 */
	public static synchronized void setPath(String folder) {
		path = folder;
		images.clear();
	}

	public static synchronized Image getImage(String name) {
		Image image = images.get(name);
		if (image == null) {
			image = new ImageIcon(path + name).getImage();
			images.put(name, image);
		}
		return image;
	}
}
