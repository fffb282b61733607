/*
 * Stand-in for JxBrowser's RenderingMode (JxBrowser is not to be had). WebView renders the same
 * way in both modes.
 */
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
	OFF_SCREEN, HARDWARE_ACCELERATED
}
