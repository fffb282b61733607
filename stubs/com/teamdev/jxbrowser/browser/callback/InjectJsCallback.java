/*
 * Stand-in for JxBrowser's InjectJsCallback (JxBrowser is not to be had): the Browser stand-in
 * calls it on each document that it finishes loading, so that Java objects can be put into the
 * page's window.
 */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Frame;

public interface InjectJsCallback {

	Response on(Params params);

	final class Params {
		private final Frame frame;

		public Params(Frame frame) {
			this.frame = frame;
		}

		public Frame frame() {
			return this.frame;
		}
	}

	final class Response {
		private static final Response PROCEED = new Response();

		private Response() {
		}

		public static Response proceed() {
			return PROCEED;
		}
	}
}
