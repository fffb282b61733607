/*
 * Runs a background task in the steps init, work, commit and cleanup while one or more BlockerView
 * targets show a blocking overlay. run starts a TargetBlocker thread per view; each waits
 * blockDelay milliseconds, blocks its view on the Swing event thread, and later stops the blocking
 * again. Banner text is pushed to every view, and cancel is allowed only when the task was marked
 * stoppable.
 */
package com.calsatro.d20.laf;

import com.lorbenix.common.threading.StoppableRunnable;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.logging.LoggingManager;

import javax.swing.SwingUtilities;

public abstract class BlockerControl extends StoppableRunnable {
	private final String taskName;

	private final BlockerView[] targets;

	private boolean stoppable;

	/**
	 * Milliseconds each TargetBlocker waits before blocking its view; startImmediately sets it to
	 * 0.
	 */
	private int blockDelay = 350;

	public BlockerControl(final Class<?> sourceOwner, final String banner, final BlockerView target) {
		this(sourceOwner.getName(), banner, target);
	}

	public BlockerControl(final String taskName, final String banner, final BlockerView target) {
		this(taskName, banner, target, false);
	}

	public BlockerView getBlockerView() {
		return targets[0];
	}

	public BlockerControl(final String taskName, final String banner, final BlockerView target, final boolean allowInterrupt) {
		super(taskName);
		if (target == null) throw new IllegalArgumentException("target can't be null");
		this.taskName=taskName;
		targets = new BlockerView[] { target };

		stoppable=allowInterrupt;
		setBanner(banner);
	}

	public BlockerControl(final String taskName, final String banner, final BlockerView[] targets, final boolean allowInterrupt) {
		super(taskName);

		if (targets == null)
			throw new IllegalArgumentException("targets can't be null");
		this.taskName=taskName;
		this.targets = targets;

		stoppable=allowInterrupt;

		setBanner(banner);
	}

	/**
	 * The delay must be set before startThread, because each TargetBlocker reads blockDelay only
	 * when its own thread runs.
	 */
	protected final void startImmediately() {
		setBlockDelay(0);

		startThread();
	}

	/**
	 * Restarts the task: any running thread is shut down with a 1000 ms join limit and the state
	 * is reset first; a failed shutdown is logged and rethrown as InitializationException without
	 * starting.
	 */
	void jumpstart() throws InitializationException {
		try {
			this.shutDownAndJoin(1000);
		} catch (final Exception exception) {
			final String msg = "Failed to shut down existing thread";
			LoggingManager.severe(BlockerControl.class, msg, exception);
			throw (InitializationException) new InitializationException(msg).seeLog();
		}

		reset();
		startThread();
	}

	protected void setBlockDelay(final int ms) {
		blockDelay = ms;
	}

	protected void setBanner(final String text) {
		for (int b = 0; b < targets.length; b++) {
			targets[b].setBanner(text);
		}
	}

	public final void run() {
		// Creating each TargetBlocker starts its thread at once, so the views' delay counts from
		// this point.
		final TargetBlocker[] blockerLogic = new TargetBlocker[targets.length];
		for (int b = 0; b < targets.length; b++) {
			blockerLogic[b] = new TargetBlocker(targets[b]);
		}

		try {
			if (stillAlive()) {
				init();

				if (stillAlive()) {
					work();

					if (stillAlive()) {
						commit();
					}
				}

				// cleanup runs whenever init was entered, even if a later stillAlive check skipped
				// work or commit, but a thrown exception skips it.
				cleanup();
			}
		} catch (final Throwable t) {
			recognizeUnexpectedException(t);
		} finally {
			// Every TargetBlocker is signalled here after success, an early stop or an exception
			// alike.
			for (int b = 0; b < blockerLogic.length; b++) {
				blockerLogic[b].signalDeath();
			}
		}
	}

	protected void recognizeUnexpectedException(final Throwable t) {
		LoggingManager.severe(BlockerControl.class, "Unexpected exception: ", t);
	}

	protected void init() {
		// nothing
	}

	protected void work() {
		// nothing
	}

	protected void commit() {
		// nothing
	}

	protected void cleanup() {
		// nothing
	}

	protected void setStoppable(boolean allow) {
		stoppable = allow;
	}

	public boolean isStoppable() {
		return stoppable;
	}

	/**
	 * Throws UnsupportedOperationException unless the task is stoppable; otherwise signals the
	 * task itself to die.
	 */
	void cancel() {
		if (!stoppable) throw new UnsupportedOperationException("This blocking task is not stoppable and cannot be cancelled.");

		signalDeath();
	}

	private class TargetBlocker extends StoppableRunnable {
		private final BlockerView view;

		private boolean blocking;

		private TargetBlocker(final BlockerView view) {
			super(taskName + "_TargetBlocker");

			this.view = view;
			this.blocking = true;

			startThread();
		}

		@SuppressWarnings("unused")
		private void setBlocking(final boolean value) {
			this.blocking = value;
		}

		public void run() {
			fluidSleep(blockDelay);

			// When stillAlive is false after the delay, the view is never blocked; only its
			// pending focus request is run.
			if (!stillAlive()) {
				this.view.requestComponentFocus();
				return;
			}

			try {
				Runnable r = new Runnable() {
					public void run() {
						TargetBlocker.this.view.startBlocking();
					}
				};

				SwingUtilities.invokeAndWait(r);
			} catch (final Exception e) {
				LoggingManager.severe(TargetBlocker.class, "invokeAndWait( start ) tripped.", e);
			}

			// blocking starts true, so once this wait ends the view's blocking is stopped on the
			// event thread with invokeAndWait.
			fluidSleep(Long.MAX_VALUE);

			if (blocking) {
				try {
					Runnable r = new Runnable() {
						public void run() {
							TargetBlocker.this.view.stopBlocking();
						}
					};

					SwingUtilities.invokeAndWait(r);
				} catch (final Exception e) {
					LoggingManager.severe(TargetBlocker.class, "invokeAndWait( stop ) tripped.", e);
				}
			}
		}
	}
}
