package com.evrenix.jfx.thread;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import org.apache.log4j.Logger;

/**
 * Runs code on the JavaFX application thread. A failure in the code is logged, never thrown to
 * the thread that runs it.
 */
public final class JFXThread
{
	private final static Logger lg = Logger.getLogger(JFXThread.class);

	private JFXThread() {}

	/**
	 * Runs at once when called on the application thread, otherwise later on it.
	 */
	@JFXThreadSafe
	public static void runSafe(final Runnable logic)
	{
		if (Platform.isFxApplicationThread()) {
			runLogged(logic);
		} else {
			runSafeLater(logic);
		}
	}

	/**
	 * Always runs later on the application thread, after the events already queued.
	 */
	@JFXThreadSafe
	public static void runSafeLater(final Runnable logic)
	{
		Platform.runLater(() -> runLogged(logic));
	}

	/**
	 * Runs on the application thread and returns once it has run. An interrupt while waiting
	 * returns early, with the thread's interrupt flag set.
	 */
	@JFXThreadSafe
	public static void runSafeWait(final Runnable logic)
	{
		if (Platform.isFxApplicationThread()) {
			runLogged(logic);
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				runLogged(logic);
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (final InterruptedException e) {
			lg.warn("Interrupted while waiting for the JavaFX thread", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @throws IllegalStateException  If called on any other thread than the application thread.
	 */
	public static void throwIfNotApplicationThread()
	{
		if (!Platform.isFxApplicationThread())
			throw new IllegalStateException("Not on the JavaFX application thread: " + Thread.currentThread().getName());
	}

	private static void runLogged(final Runnable logic)
	{
		try {
			logic.run();
		} catch (final Throwable t) {
			lg.error("Failure on the JavaFX thread", t);
		}
	}
}
