/*
 * Builder subclass pairing htmlOn at construction with htmlOff before concluding.
 */
package com.calsatro.lf;

public class HTMLTooltip extends HTMLBuilder {

	public HTMLTooltip() {
		htmlOn();
	}
	
	@Override
	public String conclude() {
		// Runs before the parent's conclude builds the returned string.
		htmlOff();
		return super.conclude();
	}
}
