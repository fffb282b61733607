package com.calsatro.common.threading;

import com.lorbenix.common.logging.LoggingManager;

/**
 * A named Runnable that logs, instead of passing on, whatever its work throws; subclasses put the
 * work in safeRun().
 */
public abstract class SafeRunnable implements Runnable {

	private final String name;

	protected SafeRunnable(String name) {
		this.name = name;
	}

	protected abstract void safeRun();

	public final void run() {
		try {
			safeRun();
		} catch (Throwable t) {
			LoggingManager.severe(SafeRunnable.class, "Uncaught throwable in " + name, t);
		}
	}

	public String toString() {
		return name;
	}
}
