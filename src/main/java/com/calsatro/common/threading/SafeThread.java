package com.calsatro.common.threading;

import com.lorbenix.common.logging.LoggingManager;

/**
 * A named thread that logs, instead of passing on, whatever its work throws. The work is the
 * Runnable handed in, or else safeRun(), which subclasses override.
 */
public class SafeThread extends Thread {

	private final Runnable target;

	public SafeThread(String name) {
		this(name, null);
	}

	public SafeThread(String name, Runnable target) {
		super(name);
		this.target = target;
	}

	protected void safeRun() {
		if (target != null) {
			target.run();
		}
	}

	public final void run() {
		try {
			safeRun();
		} catch (Throwable t) {
			LoggingManager.severe(SafeThread.class, "Uncaught throwable in thread " + getName(), t);
		}
	}
}
