/*
 * Polls registered activity monitors on a daemon thread roughly every 75 ms and turns their counts
 * into change events. Registering the first monitor starts the thread. On each pass, run calls
 * examineActivitys, which hands every monitor and its stored ActivityState to examineCounts. That
 * method snapshots the counts, updates the stored flags and fires only the flags that flipped
 * through ListenerBridge, which forwards each event to every added listener. Monitors and
 * listeners sit in shared FastMaps so other threads can change them while the poller iterates.
 */
package com.calsatro.transport2.common.activity;

import com.lorbenix.common.threading.StoppableRunnable;
import com.calsatro.transport.Connection;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.activity.ActivityMonitor;

import javolution.util.FastComparator;
import javolution.util.FastMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityNotifier extends StoppableRunnable {

	private static final Log logger = LogFactory.getLog(ActivityNotifier.class);

	/**
	 * A 20 ms pass is followed by a 55 ms sleep.
	 */
	private static final long LOOP_DELAY_MS = 75;
	/**
	 * Scratch buffer filled by monitor.snapshot and read only in examineCounts: index 0 holds the
	 * in count, 1 the out count and 2 the synchronous-method count.
	 */
	private final int[] _counts = new int[3];
	private FastMap _monitors;
	private volatile boolean _started = false;

	private ListenerBridge _bridge;

	public ActivityNotifier() {
		super("ActivityMonitor.Notifier");
		getThread().setDaemon(true);

		_monitors = new FastMap().setShared(true);

		_bridge = new ListenerBridge();
	}

	protected final void registerActivityMonitor(ActivityMonitor activityMonitor) {
		// New state has all flags false, so a monitor that is already active is reported as a
		// change on its first pass; registering it again resets its state.
		_monitors.put(activityMonitor, new ActivityState());

		// Double-checked start: after the first registration the volatile read skips the lock, and
		// the re-check inside it keeps racing first registrations from starting the thread twice.
		if (!_started)
			synchronized (this) {
				if (!_started) {
					startThread();
					_started = true;
				}
			}
	}

	protected final void unregisterActivityMonitor(ActivityMonitor activityMonitor) {
		// No closing events are sent for the removed monitor's last reported state.
		_monitors.remove(activityMonitor);
	}

	public void addActivityListener(ActivityListener listener) {
		_bridge.addActivityListener(listener);
	}

	public void removeActivityListener(ActivityListener listener) {
		_bridge.removeActivityListener(listener);
	}

	private class ListenerBridge implements ActivityListener {

		private final Log bridgeLogger = LogFactory.getLog(ListenerBridge.class);

		private final Object DUMMY = new Object();

		/**
		 * Identity comparison keeps listeners that are equal by equals registered separately, and
		 * removal needs the same instance that was added.
		 */
		private FastMap _listeners = new FastMap().setShared(true).setKeyComparator(FastComparator.IDENTITY);

		private boolean hasListeners() {
			return !_listeners.isEmpty();
		}

		public void addActivityListener(ActivityListener listener) {
			_listeners.put(listener, DUMMY);
		}

		public void removeActivityListener(ActivityListener listener) {
			_listeners.remove(listener);
		}

		@Override
		public void inActivityStateChanged(Object source, boolean activity) {
			// Walks between the head and tail sentinels; a failing listener is logged and the rest
			// still get the event, as in the three methods below.
			FastMap listeners = _listeners;
			if (!listeners.isEmpty()) {
				FastMap.Entry<ActivityListener, Object> e = listeners.head();
				FastMap.Entry<ActivityListener, Object> end = listeners.tail();

				while ((e = e.getNext()) != end) {
					ActivityListener listener = e.getKey();

					try {
						listener.inActivityStateChanged(source, activity);
					} catch (Throwable t) {
						bridgeLogger.warn("Error propagating ActivityListener event.", t);
					}
				}
			}
		}

		@Override
		public void outActivityStateChanged(Object source, boolean activity) {
			FastMap listeners = _listeners;
			if (!listeners.isEmpty()) {
				FastMap.Entry<ActivityListener, Object> e = listeners.head();
				FastMap.Entry<ActivityListener, Object> end = listeners.tail();

				while ((e = e.getNext()) != end) {
					ActivityListener listener = e.getKey();

					try {
						listener.outActivityStateChanged(source, activity);
					} catch (Throwable t) {
						bridgeLogger.warn("Error propagating ActivityListener event.", t);
					}
				}
			}
		}

		@Override
		public void synchronousMethodActivityStateChanged(Object source, boolean activity) {
			FastMap listeners = _listeners;
			if (!listeners.isEmpty()) {
				FastMap.Entry<ActivityListener, Object> e = listeners.head();
				FastMap.Entry<ActivityListener, Object> end = listeners.tail();

				while ((e = e.getNext()) != end) {
					ActivityListener listener = e.getKey();

					try {
						listener.synchronousMethodActivityStateChanged(source, activity);
					} catch (Throwable t) {
						bridgeLogger.warn("Error propagating ActivityListener event.", t);
					}
				}
			}
		}

		@Override
		public void observedActivityStateChanged(Object source, boolean activity) {
			FastMap listeners = _listeners;
			if (!listeners.isEmpty()) {
				FastMap.Entry<ActivityListener, Object> e = listeners.head();
				FastMap.Entry<ActivityListener, Object> end = listeners.tail();

				while ((e = e.getNext()) != end) {
					ActivityListener listener = e.getKey();

					try {
						listener.observedActivityStateChanged(source, activity);
					} catch (Throwable t) {
						bridgeLogger.warn("Error propagating ActivityListener event.", t);
					}
				}
			}
		}
	}

	private static class ActivityState {

		private boolean inActivity = false;
		private boolean outActivity = false;
		private boolean syncActivity = false;
		private boolean observedActivity = false;

	}

	private void examineCounts(ActivityMonitor monitor, ActivityState state) {
		monitor.snapshot(_counts);
		boolean inActivity = _counts[0] > 0;
		boolean outActivity = _counts[1] > 0;
		boolean syncActivity = _counts[2] > 0;
		// Counts {0, 2, 0} make out and observed true while in and sync stay false.
		boolean obsActivity = outActivity || syncActivity || inActivity;

		boolean inChanged = false, outChanged = false, syncChanged = false, obsChanged = false;

		// XOR is true only on a transition, so steady activity fires nothing.
		if (inActivity ^ state.inActivity) {
			inChanged = true;
			state.inActivity = inActivity;
		}

		if (outActivity ^ state.outActivity) {
			outChanged = true;
			state.outActivity = outActivity;
		}

		if (syncActivity ^ state.syncActivity) {
			syncChanged = true;
			state.syncActivity = syncActivity;
		}

		if (obsActivity ^ state.observedActivity) {
			obsChanged = true;
			state.observedActivity = obsActivity;
		}

		// Starting from all-false flags, counts {0, 2, 0} fire outActivityStateChanged(source,
		// true) then observedActivityStateChanged(source, true); events always go in the order in,
		// out, sync, observed.
		if (inChanged || outChanged || syncChanged || obsChanged) {
			Connection con = monitor.getConnection();
			Object source = con.getSource();

			if (inChanged)
				_bridge.inActivityStateChanged(source, state.inActivity);

			if (outChanged)
				_bridge.outActivityStateChanged(source, state.outActivity);

			if (syncChanged)
				_bridge.synchronousMethodActivityStateChanged(source, state.syncActivity);

			if (obsChanged)
				_bridge.observedActivityStateChanged(source, state.observedActivity);
		}
	}

	private void examineActivitys() {
		FastMap<ActivityMonitor, ActivityState> master = _monitors;

		if (!master.isEmpty()) {
			FastMap.Entry<ActivityMonitor, ActivityState> e = master.head();
			FastMap.Entry<ActivityMonitor, ActivityState> end = master.tail();

			while ((e = e.getNext()) != end) {
				ActivityMonitor monitor = e.getKey();
				ActivityState state = e.getValue();
				examineCounts(monitor, state);
			}
		}

	}

	@Override
	public final void run() {
		long start = 0, toSleep = 0;

		while (stillAlive()) {
			try {
				start = System.currentTimeMillis();

				// Stored states stay frozen while nobody listens, so the first pass after a
				// listener is added reports changes against the last states seen.
				if (_bridge.hasListeners())
					examineActivitys();

				//Compute time to sleep
				toSleep = LOOP_DELAY_MS - ((System.currentTimeMillis() - start));
				// A pass over 75 ms gives a negative value, which is clamped so the next pass
				// starts at once.
				if (toSleep < 0)
					toSleep = 0;

				//Sleep the thread
				if (toSleep > 0) {
					try {
						Thread.sleep(toSleep);
					} catch (Exception ex) {
					}
				}
			} catch (Throwable t) {
				// A failure aborts the rest of that pass but not the thread.
				logger.error("Error in ActivityNotifier", t);
			}
		}
	}
}
