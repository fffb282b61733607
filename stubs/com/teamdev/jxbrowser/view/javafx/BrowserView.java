/*
 * Stand-in for JxBrowser's JavaFX BrowserView (JxBrowser is not to be had): a pane that shows the
 * Browser stand-in's WebView.
 */
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;

import javafx.scene.layout.BorderPane;

public final class BrowserView extends BorderPane {
	private BrowserView(Browser browser) {
		setCenter(browser.webView());
	}

	public static BrowserView newInstance(Browser browser) {
		return new BrowserView(browser);
	}
}
