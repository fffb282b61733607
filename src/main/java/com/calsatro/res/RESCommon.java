package com.calsatro.res;

import java.awt.Image;
import java.io.IOException;

/**
 * What the GM's resource server and a player's resource client both offer.
 */
public interface RESCommon {
	/**
	 * The line separator of the resource meta data files.
	 */
	public static final String NL = "\n";

	public Image getEntityAsImage(String category, short id) throws IOException, UnknownEntityException;

	public Image getCachedImageOrNull(String category, short id) throws IOException, UnknownEntityException;

	public void clearImageCache(Retainers retainers);

	/**
	 * The images to keep when the image cache is cleared.
	 */
	public static class Retainers {
	}
}
