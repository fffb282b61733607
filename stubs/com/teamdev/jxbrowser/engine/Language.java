/*
 * Stand-in for JxBrowser's Language (JxBrowser is not to be had): the language an engine asks
 * pages for.
 */
package com.teamdev.jxbrowser.engine;

public enum Language {
	ENGLISH_US
}
