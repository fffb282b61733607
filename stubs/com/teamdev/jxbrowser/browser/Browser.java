/*
 * Stand-in for JxBrowser's Browser (JxBrowser is not to be had): one web page shown through
 * JavaFX's WebView. It loads URLs, runs the inject-JavaScript callback on every document it
 * finishes loading, reports console.log messages to ConsoleMessageReceived observers and tells
 * FrameDeleted observers when it closes. Only the members the program calls are here.
 */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.browser.event.FrameDeleted;
import com.teamdev.jxbrowser.event.Subscription;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public final class Browser {
	private final WebView webView;
	private final Map<Class<?>, Object> callbacks = new HashMap<Class<?>, Object>();
	private final Map<Class<?>, List<Consumer<Object>>> observers = new HashMap<Class<?>, List<Consumer<Object>>>();
	private final ConsoleBridge consoleBridge = new ConsoleBridge();
	private volatile boolean closed;

	/**
	 * Made by Engine.newBrowser(); userDataDir may be null.
	 */
	public Browser(final File userDataDir) {
		this.webView = onFx(() -> {
			WebView view = new WebView();
			if (userDataDir != null) {
				userDataDir.mkdirs();
				view.getEngine().setUserDataDirectory(userDataDir);
			}
			view.getEngine().getLoadWorker().stateProperty().addListener((ov, was, now) -> {
				if (now == Worker.State.SUCCEEDED)
					documentLoaded();
			});
			return view;
		});
	}

	/**
	 * The WebView that the browser views show.
	 */
	public WebView webView() {
		return this.webView;
	}

	public Navigation navigation() {
		return new Navigation();
	}

	public Audio audio() {
		return new Audio();
	}

	public Settings settings() {
		return new Settings();
	}

	@SuppressWarnings("unchecked")
	public <E> Subscription on(final Class<E> eventType, final Consumer<E> observer) {
		final List<Consumer<Object>> list;
		synchronized (this.observers) {
			list = this.observers.computeIfAbsent(eventType, t -> new CopyOnWriteArrayList<Consumer<Object>>());
		}
		final Consumer<Object> entry = (Consumer<Object>) observer;
		list.add(entry);
		return () -> list.remove(entry);
	}

	/**
	 * Sets the callback of the given type, returning the one it replaces (or null).
	 */
	@SuppressWarnings("unchecked")
	public synchronized <C> C set(final Class<C> callbackType, final C callback) {
		return (C) this.callbacks.put(callbackType, callback);
	}

	@SuppressWarnings("unchecked")
	public synchronized <C> Optional<C> get(final Class<C> callbackType) {
		return Optional.ofNullable((C) this.callbacks.get(callbackType));
	}

	public synchronized void remove(final Class<?> callbackType) {
		this.callbacks.remove(callbackType);
	}

	public boolean isClosed() {
		return this.closed;
	}

	/**
	 * Tells the FrameDeleted observers, then empties the page.
	 */
	public void close() {
		if (this.closed)
			return;
		this.closed = true;
		fire(FrameDeleted.class, new FrameDeleted());
		Platform.runLater(() -> this.webView.getEngine().load(null));
	}

	private void fire(final Class<?> eventType, final Object event) {
		final List<Consumer<Object>> list;
		synchronized (this.observers) {
			list = this.observers.get(eventType);
		}
		if (list != null)
			for (Consumer<Object> observer : list)
				observer.accept(event);
	}

	private void documentLoaded() {
		final WebEngine engine = this.webView.getEngine();
		final JSObject window = (JSObject) engine.executeScript("window");
		window.setMember("jxConsoleBridge", this.consoleBridge);
		engine.executeScript("(function(){var log=console.log;console.log=function(){"
				+ "jxConsoleBridge.message(Array.prototype.join.call(arguments,' '));"
				+ "if(log)log.apply(console,arguments);};})();");
		final Optional<InjectJsCallback> inject = get(InjectJsCallback.class);
		if (inject.isPresent())
			inject.get().on(new InjectJsCallback.Params(new Frame(engine)));
	}

	/**
	 * Runs the work on the JavaFX thread (starting JavaFX if needed) and waits for its result.
	 */
	static <T> T onFx(final Callable<T> work) {
		try {
			if (Platform.isFxApplicationThread())
				return work.call();
			try {
				Platform.startup(() -> {
				});
			} catch (IllegalStateException alreadyStarted) {
				// JavaFX runs already
			}
			final FutureTask<T> task = new FutureTask<T>(work);
			Platform.runLater(task);
			return task.get();
		} catch (Exception e) {
			throw new IllegalStateException("JavaFX work failed", e);
		}
	}

	public final class Navigation {
		public void loadUrl(final String url) {
			Platform.runLater(() -> Browser.this.webView.getEngine().load(url));
		}
	}

	/**
	 * WebView always plays a page's sound, so there is nothing to unmute.
	 */
	public final class Audio {
		public void unmute() {
		}
	}

	public final class Settings {
		/**
		 * Pages without a background of their own show what lies behind the view.
		 */
		public void enableTransparentBackground() {
			Platform.runLater(() -> Browser.this.webView.setPageFill(Color.TRANSPARENT));
		}
	}

	/**
	 * Called from the page's console.log (public so that JavaScript may reach it).
	 */
	public final class ConsoleBridge {
		public void message(final String text) {
			fire(ConsoleMessageReceived.class, new ConsoleMessageReceived(text));
		}
	}
}
