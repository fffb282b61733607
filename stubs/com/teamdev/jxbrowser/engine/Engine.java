/*
 * Stand-in for JxBrowser's Engine (JxBrowser is not to be had): makes Browser stand-ins, each a
 * JavaFX WebView whose data lives under the options' user data directory.
 */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public final class Engine {
	private final EngineOptions options;
	private final AtomicInteger browsers = new AtomicInteger();
	private final HttpCache cache = new HttpCache();

	private Engine(EngineOptions options) {
		this.options = options;
	}

	public static Engine newInstance(EngineOptions options) {
		return new Engine(options);
	}

	/**
	 * Each browser gets a directory of its own under the user data directory, since two WebViews
	 * may not share one.
	 */
	public Browser newBrowser() {
		File dir = this.options.userDataDir() == null ? null
				: new File(this.options.userDataDir().toFile(), "browser" + this.browsers.incrementAndGet());
		return new Browser(dir);
	}

	/**
	 * An engine is never closed: nothing closes it.
	 */
	public boolean isClosed() {
		return false;
	}

	public HttpCache httpCache() {
		return this.cache;
	}

	/**
	 * WebView keeps no HTTP disk cache of its own, so there is nothing to clear.
	 */
	public static final class HttpCache {
		public void clearDiskCache(Runnable whenCleared) {
			whenCleared.run();
		}
	}
}
