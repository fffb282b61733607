/*
 * Tracks the activity on one connection with thread-safe counters for incoming work, outgoing work
 * and synchronous method calls, plus the time of the last completed incoming or outgoing activity.
 * The constructor registers the monitor with its notifier and close unregisters it, so each
 * monitor should be closed once. Callers bracket work with matching start and stop calls.
 * isCurrentlyActive reports true while incoming or outgoing work is in progress, or within a short
 * grace period after it ends. The synchronous count is visible only through snapshot.
 */
package com.calsatro.transport.activity;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedInt;
import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

import com.calsatro.transport.Connection;

public class ActivityMonitor
{
	/**
	 * Grace period after the last completed incoming or outgoing activity during which
	 * isCurrentlyActive still returns true.
	 */
	private static final long ACTIVE_WINDOW_MS = 2000L;

	private SynchronizedInt incomingCount, outgoingCount,
			synchronousCount;
	/**
	 * Set to the construction time, so a new monitor counts as active for its first 2000 ms even
	 * before any traffic.
	 */
	private SynchronizedLong lastActivityTime;
	private Connection connection;
	private ActivityNotifier notifier;

	/**
	 * Slot positions in any array filled by snapshot, and NUM_COUNTS is the minimum length of that
	 * array.
	 */
	protected final static int IN_INDEX = 0;
	protected final static int OUT_INDEX = 1;
	protected final static int SYNC_INDEX = 2;
	protected final static int NUM_COUNTS = 3;

	/**
	 * Scratch array that isCurrentlyActive refills on every call.
	 */
	private final int[] counts = new int[NUM_COUNTS];

	public ActivityMonitor(Connection connection,
			ActivityNotifier notifier)
	{
		this.connection = connection;
		this.notifier = notifier;

		this.incomingCount = new SynchronizedInt(0);
		this.outgoingCount = new SynchronizedInt(0);
		this.synchronousCount = new SynchronizedInt(0);
		this.lastActivityTime = new SynchronizedLong(System.currentTimeMillis());

		this.notifier.registerActivityMonitor(this);
	}

	public final void close()
	{
		this.notifier.unregisterActivityMonitor(this);
	}

	public final Connection getConnection()
	{
		return this.connection;
	}

	/**
	 * The array must hold at least NUM_COUNTS elements. Each counter is read separately, so the
	 * three values are not one atomic view.
	 */
	public final void snapshot(int[] counts)
	{
		counts[IN_INDEX] = this.incomingCount.get();
		counts[OUT_INDEX] = this.outgoingCount.get();
		counts[SYNC_INDEX] = this.synchronousCount.get();
	}

	private void markActivity()
	{
		this.lastActivityTime.set(System.currentTimeMillis());
	}

	private void incrementIncoming()
	{
		// Increment
		this.incomingCount.increment();
	}

	private void decrementIncoming()
	{
		// Decrement with safety
		synchronized (this.incomingCount)
		{
			this.incomingCount.decrement();

			// An unmatched stop call would drive the count to -1. Clamping it back to 0 means a
			// later start yields 1 and still reads as in progress.
			if (this.incomingCount.get() < 0) this.incomingCount.set(0);
		}

		this.markActivity();
	}

	private void incrementOutgoing()
	{
		// Increment
		this.outgoingCount.increment();
	}

	private void decrementOutgoing()
	{
		// Decrement with safety
		synchronized (this.outgoingCount)
		{
			this.outgoingCount.decrement();

			if (this.outgoingCount.get() < 0) this.outgoingCount.set(0);
		}

		this.markActivity();
	}

	private void incrementSynchronous()
	{
		// Increment
		this.synchronousCount.increment();
	}

	private void decrementSynchronous()
	{
		// Decrement with safety; unlike the other counters, this does not mark activity.
		synchronized (this.synchronousCount)
		{
			this.synchronousCount.decrement();

			if (this.synchronousCount.get() < 0) this.synchronousCount.set(0);
		}
	}

	public final boolean isCurrentlyActive()
	{
		this.snapshot(this.counts);

		// Only incoming and outgoing counts decide here, and synchronous calls are ignored.
		boolean actionInProgress = (this.counts[IN_INDEX] > 0) || (this.counts[OUT_INDEX] > 0);

		// Worked example: if the last activity was at t=10000, a call at t=11500 gives 1500 <=
		// 2000 and returns true, while a call at t=12001 returns false.
		if (actionInProgress) return true;

		// If no work in progress, consider client active for a short window to account for gaps
		// between calls.
		return (System.currentTimeMillis() - this.lastActivityTime.get()) <= ACTIVE_WINDOW_MS;

	}

	public final void startIncomingActivity()
	{
		this.incrementIncoming();
	}

	public final void stopIncomingActivity()
	{
		this.decrementIncoming();
	}

	public final void startOutgoingActivity()
	{
		this.incrementOutgoing();
	}

	public final void stopOutgoingActivity()
	{
		this.decrementOutgoing();
	}

	public final void startSynchronousMethodCall()
	{
		this.incrementSynchronous();
	}

	public final void stopSynchronousMethodCall()
	{
		this.decrementSynchronous();
	}
}
