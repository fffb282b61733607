/*
 * Turns the raw activity counts of registered ActivityMonitors into on/off events. The first
 * registration starts a daemon thread. While at least one listener is registered, that thread
 * reads every monitor's in, out and sync counts about every 75 ms and compares them with the
 * booleans last reported in the monitor's ActivityState. Only transitions fire events. Observed is
 * true while any of the three is active, and it fires when that union flips. Events reach the
 * listeners through ListenerBridge, in the order the listeners were added.
 */
package com.calsatro.transport.activity;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.calsatro.transport.Connection;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.StoppableRunnable;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

public class ActivityNotifier extends StoppableRunnable
{
	private static final long POLL_INTERVAL_MS = 75L;

	/**
	 * Scratch buffer that each monitor's snapshot fills. It is reused for every monitor, which
	 * holds because only the polling thread calls notifyMonitor.
	 */
	private final int[] counts = new int[ActivityMonitor.NUM_COUNTS];

	/**
	 * Maps each monitor to its last reported ActivityState; the concurrent map lets registration
	 * run while the polling thread iterates it.
	 */
	private ConcurrentReaderHashMap monitors;
	private boolean started = false;

	private ListenerBridge listenerBridge;

	public ActivityNotifier()
	{
		super("ActivityMonitor.Notifier");
		this.getThread().setDaemon(true);

		this.monitors = new ConcurrentReaderHashMap();
		this.listenerBridge = new ListenerBridge();
	}

	protected final void registerActivityMonitor(ActivityMonitor monitor)
	{
		// Registering a monitor again replaces its state with a fresh all-false one, so counts
		// that are already active are reported again on the next poll.
		this.monitors.put(monitor, new ActivityState());

		if (!this.started)
		{
			synchronized (this)
			{
				// The second check under the lock keeps two simultaneous first registrations from
				// starting the thread twice; the flag is never cleared.
				if (!this.started)
				{
					this.startThread();
					this.started = true;
				}
			}
		}
	}

	protected final void unregisterActivityMonitor(ActivityMonitor monitor)
	{
		// The state goes with the monitor, so a monitor removed while active gets no closing "off"
		// events.
		this.monitors.remove(monitor);
	}

	public void addActivityListener(ActivityListener listener)
	{
		this.listenerBridge.addActivityListener(listener);
	}

	public void removeActivityListener(ActivityListener listener)
	{
		this.listenerBridge.removeActivityListener(listener);
	}

	private void notifyMonitor(ActivityMonitor monitor, ActivityState state)
	{
		monitor.snapshot(this.counts);

		boolean in = this.counts[ActivityMonitor.IN_INDEX] > 0;
		boolean out = this.counts[ActivityMonitor.OUT_INDEX] > 0;
		boolean sync = this.counts[ActivityMonitor.SYNC_INDEX] > 0;
		// Example: counts of in 2, out 0, sync 0 against an all-false state give in true and
		// observed true, so one in event and one observed event fire, both with active true.
		boolean observed = out || sync || in;

		boolean unchangedIn = true;
		boolean unchangedOut = true;
		boolean unChangedSync = true;
		boolean unchangedObs = true;

		// XOR is true only when the new level differs from the last reported one; the state is
		// updated at once so the same level is not reported twice.
		if (in ^ state.inActive)
		{
			unchangedIn = false;
			state.inActive = in;
		}
		if (out ^ state.outActive)
		{
			unchangedOut = false;
			state.outActive = out;
		}
		if (sync ^ state.syncActive)
		{
			unChangedSync = false;
			state.syncActive = sync;
		}

		if (observed ^ state.observedActive)
		{
			unchangedObs = false;
			state.observedActive = observed;
		}

		if (!unchangedIn || !unchangedOut || !unChangedSync || !unchangedObs)
		{
			// The key is looked up only when something changed: a ConnectionToClient gives its
			// client key, and any other connection is reported as "Server".
			Object key = null;
			Connection conn = monitor.getConnection();
			if (conn instanceof ConnectionToClient)
			{
				key = ((ConnectionToClient) conn).getKey();
			}
			else
			{
				key = "Server";
			}

			if (!unchangedIn)
			{
				this.listenerBridge.inActivityStateChanged(key, state.inActive);
			}

			if (!unchangedOut)
			{
				this.listenerBridge.outActivityStateChanged(key, state.outActive);
			}

			if (!unChangedSync)
			{
				this.listenerBridge.synchronousMethodActivityStateChanged(key, state.syncActive);
			}

			if (!unchangedObs)
			{
				this.listenerBridge.observedActivityStateChanged(key, state.observedActive);
			}
		}
	}

	private void pollMonitors()
	{
		for (Iterator iter = this.monitors.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();

			ActivityMonitor monitor = (ActivityMonitor) entry.getKey();

			ActivityState state = (ActivityState) entry.getValue();

			this.notifyMonitor(monitor, state);
		}
	}

	public final void run()
	{
		long start = 0, toSleep = 0;

		while (this.stillAlive())
		{
			try
			{
				start = System.currentTimeMillis();

				// With no listeners the monitors are not read and their states stand still;
				// changes in that time show up as transitions on the first poll after a listener
				// is added.
				if (this.listenerBridge.hasListeners()) this.pollMonitors();

				// Example: a poll that takes 20 ms leaves a 55 ms sleep, while one that takes 90
				// ms gives -15, which is clamped to 0 so the next cycle starts at once.
				toSleep = POLL_INTERVAL_MS - (System.currentTimeMillis() - start);

				if (toSleep < 0) toSleep = 0;

				if (toSleep > 0)
				{
					try
					{
						Thread.currentThread().sleep(toSleep);
					}
					catch (Exception ignore)
					{
					}
				}
			}
			catch (Throwable error)
			{
				// A failing cycle is logged and the loop goes on until the thread is told to stop.
				LoggingManager.severe(ActivityNotifier.class, "Error in ActivityNotifier", error);
			}
		}
	}

	private static class ActivityState
	{
		/**
		 * All flags start false, so a monitor that is idle at registration causes no event until
		 * it becomes active.
		 */
		private boolean inActive = false;
		private boolean outActive = false;
		private boolean syncActive = false;
		private boolean observedActive = false;
	}

	private class ListenerBridge implements ActivityListener
	{
		/**
		 * Insertion order decides the delivery order; adding the same listener twice keeps one
		 * entry.
		 */
		private LinkedHashSet listeners = new LinkedHashSet();

		private boolean hasListeners()
		{
			synchronized (this.listeners)
			{
				return !this.listeners.isEmpty();
			}
		}

		public void addActivityListener(ActivityListener listener)
		{
			synchronized (this.listeners)
			{
				this.listeners.add(listener);
			}
		}

		public void removeActivityListener(ActivityListener listener)
		{
			synchronized (this.listeners)
			{
				this.listeners.remove(listener);
			}
		}

		public void inActivityStateChanged(Object id, boolean active)
		{
			// Each listener is called while the set is locked, so add and remove calls from other
			// threads wait until the delivery ends. An exception from one listener is logged and
			// the others are still told.
			if (!this.listeners.isEmpty()) synchronized (this.listeners)
			{
				for (Iterator i = this.listeners.iterator(); i.hasNext();)
				{
					ActivityListener listener = (ActivityListener) i.next();
					try
					{
						listener.inActivityStateChanged(id, active);
					}
					catch (Throwable error)
					{
						LoggingManager.warn(ListenerBridge.class,
								"Error propagating ActivityListener event.", error);
					}
				}
			}
		}

		public void outActivityStateChanged(Object id, boolean active)
		{
			if (!this.listeners.isEmpty()) synchronized (this.listeners)
			{
				for (Iterator i = this.listeners.iterator(); i.hasNext();)
				{
					ActivityListener listener = (ActivityListener) i.next();
					try
					{
						listener.outActivityStateChanged(id, active);
					}
					catch (Throwable error)
					{
						LoggingManager.warn(ListenerBridge.class,
								"Error propagating ActivityListener event.", error);
					}
				}
			}
		}

		public void synchronousMethodActivityStateChanged(Object id, boolean active)
		{
			if (!this.listeners.isEmpty()) synchronized (this.listeners)
			{
				for (Iterator i = this.listeners.iterator(); i.hasNext();)
				{
					ActivityListener listener = (ActivityListener) i.next();
					try
					{
						listener.synchronousMethodActivityStateChanged(id, active);
					}
					catch (Throwable error)
					{
						LoggingManager.warn(ListenerBridge.class,
								"Error propagating ActivityListener event.", error);
					}
				}
			}
		}

		public void observedActivityStateChanged(Object id, boolean active)
		{
			if (!this.listeners.isEmpty()) synchronized (this.listeners)
			{
				for (Iterator i = this.listeners.iterator(); i.hasNext();)
				{
					ActivityListener listener = (ActivityListener) i.next();
					try
					{
						listener.observedActivityStateChanged(id, active);
					}
					catch (Throwable error)
					{
						LoggingManager.warn(ListenerBridge.class,
								"Error propagating ActivityListener event.", error);
					}
				}
			}
		}
	}
}
