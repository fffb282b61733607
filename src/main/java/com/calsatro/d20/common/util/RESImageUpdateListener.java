package com.calsatro.d20.common.util;

/**
 * Told when an image that was missing has arrived from the image server, so views that showed a
 * stand-in can draw again.
 */
public interface RESImageUpdateListener {

	void recognizeUpdatedImage();
}
