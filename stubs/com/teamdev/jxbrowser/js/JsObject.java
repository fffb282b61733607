/*
 * Stand-in for JxBrowser's JsObject (JxBrowser is not to be had): a JavaScript object of a WebView
 * page. A Java object put into it is reached from the page's scripts by its public members.
 */
package com.teamdev.jxbrowser.js;

import netscape.javascript.JSObject;

public final class JsObject {
	private final JSObject object;

	public JsObject(JSObject object) {
		this.object = object;
	}

	public void putProperty(String name, Object value) {
		this.object.setMember(name, value);
	}
}
