/*
 * Stand-in for JxBrowser's Swing BrowserView (JxBrowser is not to be had): a JFXPanel that shows
 * the Browser stand-in's WebView.
 */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

public final class BrowserView extends JFXPanel {
	private BrowserView(final Browser browser) {
		Platform.runLater(() -> setScene(new Scene(browser.webView())));
	}

	public static BrowserView newInstance(Browser browser) {
		return new BrowserView(browser);
	}
}
