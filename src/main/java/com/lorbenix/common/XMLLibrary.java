package com.lorbenix.common;

/**
 * The XML helpers' home; its callers use it only to name themselves in the log.
 */
public final class XMLLibrary {

	private XMLLibrary() {
		// NO INSTANTIATION OF CLASS
	}
}
