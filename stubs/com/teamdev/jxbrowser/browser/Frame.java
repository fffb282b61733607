/*
 * Stand-in for a JxBrowser frame (JxBrowser is not to be had): the document of a JavaFX WebEngine,
 * in which JavaScript runs.
 */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.js.JsObject;

import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

public final class Frame {
	private final WebEngine engine;

	Frame(WebEngine engine) {
		this.engine = engine;
	}

	/**
	 * The script's result; a JavaScript object comes back as a JsObject.
	 */
	@SuppressWarnings("unchecked")
	public <T> T executeJavaScript(final String script) {
		return (T) Browser.onFx(() -> {
			Object result = this.engine.executeScript(script);
			return result instanceof JSObject ? new JsObject((JSObject) result) : result;
		});
	}
}
