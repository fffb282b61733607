package com.calsatro.common.util;

/**
 * A flag that one thread raises to tell work on other threads to stop: the work checks
 * stillAlive() or throwIfDead() between its steps, and fluidSleep() ends early when death is
 * signalled.
 */
public class Stoppable {

	private volatile boolean dead;

	public boolean stillAlive() {
		return !dead;
	}

	public void signalDeath() {
		synchronized (this) {
			dead = true;
			notifyAll();
		}
	}

	/**
	 * @throws DeathSignaledException once death has been signalled
	 */
	public void throwIfDead() throws DeathSignaledException {
		if (dead) {
			throw new DeathSignaledException();
		}
	}

	/**
	 * Lowers the flag again, so the work can run once more.
	 */
	protected synchronized void revive() {
		dead = false;
	}

	/**
	 * Sleeps up to millis, or until death is signalled to the stoppable.
	 * 
	 * @return whether the stoppable is still alive
	 */
	public static boolean fluidSleep(Stoppable stoppable, long millis) {
		final long start = System.currentTimeMillis();
		final long end = millis > Long.MAX_VALUE - start ? Long.MAX_VALUE : start + millis;
		synchronized (stoppable) {
			long left = millis;
			while (!stoppable.dead && left > 0) {
				try {
					stoppable.wait(left);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}
				left = end - System.currentTimeMillis();
			}
		}
		return stoppable.stillAlive();
	}

	/**
	 * Thrown by throwIfDead once death has been signalled; unchecked, so that it passes through
	 * the steps of the work up to where the work began.
	 */
	public static class DeathSignaledException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public DeathSignaledException() {
			super("Stop was requested.");
		}
	}
}
