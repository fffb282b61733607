package com.lorbenix.common.threading;

import com.calsatro.common.util.Stoppable;
import com.lorbenix.common.exception.InvalidStateException;

/**
 * A Runnable with its own named thread, stopped by signalling death: run() checks stillAlive()
 * and sleeps with fluidSleep(), which ends early on death.
 */
public abstract class StoppableRunnable extends Stoppable implements Runnable {

	private final String name;

	private Thread thread;

	protected StoppableRunnable(String name) {
		this.name = name;
		this.thread = new Thread(this, name);
	}

	/**
	 * The thread that runs this; it exists from construction, so it can be set up (for instance
	 * as a daemon) before startThread().
	 */
	public Thread getThread() {
		return thread;
	}

	public void startThread() {
		thread.start();
	}

	/**
	 * Sleeps up to millis, or until death is signalled.
	 * 
	 * @return whether this is still alive
	 */
	protected boolean fluidSleep(long millis) {
		return fluidSleep(this, millis);
	}

	/**
	 * Signals death and waits up to millis for the thread to end.
	 * 
	 * @throws InvalidStateException if the thread still runs after that
	 */
	public void shutDownAndJoin(long millis) throws InterruptedException {
		signalDeath();
		if (thread.isAlive() && thread != Thread.currentThread()) {
			thread.join(millis);
			if (thread.isAlive()) {
				throw new InvalidStateException("Thread " + name + " did not end within " + millis + " ms");
			}
		}
	}

	/**
	 * Makes this alive again with a new thread (keeping the old one's daemon flag and priority),
	 * to be started with startThread().
	 */
	protected void reset() {
		final Thread old = thread;
		revive();
		thread = new Thread(this, name);
		thread.setDaemon(old.isDaemon());
		thread.setPriority(old.getPriority());
	}
}
