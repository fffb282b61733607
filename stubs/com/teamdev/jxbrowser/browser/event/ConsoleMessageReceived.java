/*
 * Stand-in for JxBrowser's ConsoleMessageReceived event (JxBrowser is not to be had): a line that
 * the page wrote with console.log.
 */
package com.teamdev.jxbrowser.browser.event;

public final class ConsoleMessageReceived {
	private final ConsoleMessage message;

	public ConsoleMessageReceived(String text) {
		this.message = new ConsoleMessage(text);
	}

	public ConsoleMessage consoleMessage() {
		return this.message;
	}

	public static final class ConsoleMessage {
		private final String text;

		ConsoleMessage(String text) {
			this.text = text;
		}

		public String message() {
			return this.text;
		}
	}
}
