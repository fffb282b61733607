/*
 * Runs a countdown on a blocker with an "Intervene" cancel button, shown with no delay. Each
 * second the banner shows the caption and the whole seconds left. If the countdown finishes
 * without being cancelled, the expiry action runs on the Swing thread and the worker waits for it
 * to complete. The cancel button sets a volatile flag and wakes the waiting worker.
 */
package com.calsatro.d20.laf;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TimerWithCancelLogic extends BlockerControl {
	private volatile boolean cancelled;
	private final int timeoutMillis;
	private final SafeRunnable expiryAction;
	private final String caption;

	public TimerWithCancelLogic(BlockerView blocker, String caption, SafeRunnable expiryAction) {
		this(blocker, caption, expiryAction, 5000);
	}

	public TimerWithCancelLogic(BlockerView blocker, String caption, SafeRunnable expiryAction, int timeoutMillis) {
		super(TimerWithCancelLogic.class, caption, blocker);
		this.caption = caption;
		this.expiryAction = expiryAction;
		this.cancelled = false;
		this.timeoutMillis = timeoutMillis;
		

		// Immediately present banner/button, no delay
		setBlockDelay(0);
		
		startThread();
	}
	
	private void intervene() {
		this.cancelled = true;
		
		synchronized (this) {
			// Wakes the one-second wait at once, so cancelling does not wait out the current
			// second; the flag is set first so the loop sees it and stops.
			notify();
		}
	}

	@Override
	protected void work() {
		BlockerView blocker = getBlockerView();
		blocker.setCancelButton(LAF.Button.common(new CancelAction()));
		
		int timeout = timeoutMillis;
		
		try {
			while(timeout > 0 && !cancelled) {
				// With the default 5000 ms the banner reads "in 5", "in 4" and so on down to "in
				// 1", and the loop ends when the count reaches 0. A timeout that is not a whole
				// number of seconds rounds down, so 2500 shows "in 2", then "in 1", then "in 0".
				int timeoutSecs = timeout / 1000;
				
				setBanner(caption + " in " + timeoutSecs + "...");
				
				synchronized (this) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
						LoggingManager.warn(TimerWithCancelLogic.class, "Interrupted!", e);
					}
					
					timeout-=1000;
				}
			}
		}
		finally {
			// In the finally block so the cancel button is removed even if the loop throws.
			blocker.removeCancelButton();
		}
		
		if(!this.cancelled)
			SwingSafe.runWait(this.expiryAction);
	}

	
	
	private class CancelAction extends AbstractAction {
		private CancelAction() {
			super("Intervene");
		}

		public void actionPerformed(ActionEvent e) {
			intervene();
		}
	}
}
