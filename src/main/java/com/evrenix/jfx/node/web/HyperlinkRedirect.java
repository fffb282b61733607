package com.evrenix.jfx.node.web;

import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Decides what a clicked link does. Empty: the web view follows the link as usual. A present
 * value: the click is consumed, and the inner URL, if present, is loaded in the web view instead.
 */
@FunctionalInterface
public interface HyperlinkRedirect extends Function<String, Optional<Optional<String>>>
{
	/**
	 * Opens every link in the operating system's browser and keeps the web view where it is.
	 */
	HyperlinkRedirect REDIRECT_TO_OS_BROWSER = href -> {
		// The browser is started off the JavaFX thread, which must not wait for it.
		new Thread(() -> {
			try {
				Desktop.getDesktop().browse(new URI(href));
			} catch (final Exception e) {
				Logger.getLogger(HyperlinkRedirect.class).error("Failed to open URL: " + href, e);
			}
		}, "OpenURL").start();
		return Optional.of(Optional.empty());
	};
}
