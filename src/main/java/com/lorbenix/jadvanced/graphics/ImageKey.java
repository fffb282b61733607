package com.lorbenix.jadvanced.graphics;

/**
 * Names an image; the name doubles as the default handle of its ImageModel.
 */
public interface ImageKey {
	String getName();
}
