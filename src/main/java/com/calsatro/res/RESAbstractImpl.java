/*
 * Base for RESCommon implementations that owns a replaceable image shaper: shapeImage delegates to
 * it and pokeImageShaper swaps it out.
 */
package com.calsatro.res;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.image.BufferedImage;

public abstract class RESAbstractImpl implements RESCommon {

	private RESImageShaper _imageShaper = new RESImageShaper();

	protected RESAbstractImpl() {

	}

	protected final BufferedImage shapeImage(BufferedImage src) {
		// Reached after pokeImageShaper(null): logs and returns the source image unshaped.
		if (null == _imageShaper) {
			LoggingManager.severe(RESAbstractImpl.class, "No shaper");
			return src;
		}

		return _imageShaper.shapeImage(src);
	}

	public final void pokeImageShaper(RESImageShaper shaper) {
		this._imageShaper = shaper;
	}

}
