/*
 * Shows the running JVM's heap figures in a small Swing panel, with buttons to refresh them and to
 * force garbage collection. buildView lays out a fixed upper-limit row and total and used labels
 * inside a blocker view. UpdateMemoryAction and RunGCAction both start background work, and the
 * labels are set only on the Swing event thread. RunGCAction clears the application's image cache,
 * runs doMemCheckAndGC, restores its button and then starts a MemoryUpdateTask, so each GC ends
 * with refreshed figures. getMemoryStatus formats the same Runtime figures for the log lines
 * written around each GC.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.format.MemoryFormatter;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.common.util.Stoppable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public final class MemoryView extends JComponent
{
	static final String UPPER_MEMORY_LIMIT = "Upper Memory Limit";
	/**
	 * Runtime.maxMemory is the most heap this JVM will attempt to use; buildView reads it once, so
	 * that label does not change while the panel exists.
	 */
	static String formatUpperMemoryLimit()
	{
		final long maxMem = Runtime.getRuntime().maxMemory();
		return MemoryFormatter.parse(maxMem);
	}
	
	private final AbstractApp app;
    
	/**
	 * Time of the last debug log written by MemoryUpdateTask; -1 lets the first update log at
	 * once.
	 */
	private long lastLogTime = -1;
	private static final int LOG_INTERVAL_MS = 10000; // log at most once every 10 seconds

	MemoryView(AbstractApp app)
	{
		this.app=app;
		
		buildView();
		
		// Widens the preferred width by 10 px beyond what the built layout asks for.
		Dimension pref = getPreferredSize();
		pref.width+=10;
		setPreferredSize(pref);
	}
	
	private JLabel totalLabel;
	private JLabel usedLabel;
	
	private void buildView()
	{
		Box box = Box.createHorizontalBox();
		box.add(D20LF.Pnl.labeled(UPPER_MEMORY_LIMIT, D20LF.L.labelCommonRight(formatUpperMemoryLimit())));
		
		Box totalBox = Box.createHorizontalBox();
		totalLabel = D20LF.L.labelCommonRight("<total>");
		totalBox.add(D20LF.Pnl.labeled("Total Memory Allocated", totalLabel));
		
		Box usedBox = Box.createHorizontalBox();	        
		usedLabel = D20LF.L.labelCommonRight("<used>");
		usedBox.add(D20LF.Pnl.labeled("Current Memory Used", usedLabel));
		
		// Two columns with a 2 px horizontal gap, so the GC and update buttons sit side by side.
		JComponent buttonBox = PanelFactory.newClearPanel(new GridLayout(0,2,2,0));
		buttonBox.add(LAF.Button.common(new RunGCAction()));
		buttonBox.add(LAF.Button.common(new UpdateMemoryAction()));
		
		Box box2 = Box.createVerticalBox();
		box2.add(box);
		
		box2.add(totalBox);
		box2.add(usedBox);
		
		box2.add(Box.createVerticalStrut(2));
		
		box2.add(buttonBox);
		
		box2.setBorder(D20LF.Brdr.padded(4));
		
		// All content sits inside the blocker, which MemoryUpdateTask hands to BlockerControl
		// while it runs.
		this.blocker=D20LF.Spcl.blocker(box2);
		
		setLayout(new BorderLayout());
		add(this.blocker,BorderLayout.CENTER);
	}
	
	public String formatMemSnapshot(final long memSnapshot)
	{
		return "Mem. usage: "+MemoryFormatter.parse(memSnapshot);
	}
	

	
	/**
	 * Runs the garbage collection a number of times, returns 'true' if all
	 * trials completed. If a status stoppable is supplied, it is used for the
	 * sleeps between trials and stops further trials once it is no longer alive.
	 * 
	 * @param numTrials
	 *            Number of GC trials to attempt to ensure completion
	 */
	public static boolean doMemCheckAndGC(final  int    numTrials,
										  final  long   sleepPeriod,
										  Stoppable statusStoppable){
		// Delay a bit and run a trial of gc to see if it is really done.
		
		LoggingManager.info(MemoryView.class, "Memory before GC - "+getMemoryStatus());
		
		// Without a stoppable, sleeps ignore interrupts and all numTrials run, so the result is
		// true; RunGCAction's call (5, 500, null) sleeps about 2.5 s in total. With a stoppable,
		// false is returned as soon as stillAlive reports false after a trial. Zero trials returns
		// true.
		final boolean checkMemory = (null != statusStoppable);
		boolean success = true;
		for (int ii = 0; ii < numTrials; ii++) 
		{
			System.gc(); // get rid of old object refs
			if (checkMemory) {
				Stoppable.fluidSleep(statusStoppable, sleepPeriod);
			}
			else {
				try {
					Thread.sleep(sleepPeriod);
				} 
				catch (Exception e) {
					// do nothing...
				}
			}

			if (checkMemory && !statusStoppable.stillAlive())
			{
				// don't bother to do any further checks if the user
				// specifically aborted the operation
				success = false;
				break;
			}
		}
		
		LoggingManager.info(MemoryView.class, "Memory after GC  - "+getMemoryStatus());
		
		return success;
	}
	
	public static String getMemoryStatus()
	{
		Runtime currRuntime = Runtime.getRuntime();
		long maxMemory = currRuntime.maxMemory(); 
		long totalMemory = currRuntime.totalMemory();
		long freeMemory = currRuntime.freeMemory();
		long usedMemory = totalMemory - freeMemory; // Actual memory usage: 

		// Counts heap not yet reserved plus free space inside the reserved heap. With max 1024 MB,
		// total 256 MB and free 56 MB, used is 200 MB and available is 824 MB.
		long memoryAvailable = ( maxMemory - totalMemory ) + freeMemory; //Amount of memory available: 
		
		StringBuffer buf = new StringBuffer();
		buf.append("Used Mem: ");
		buf.append(MemoryFormatter.parse(usedMemory));
		buf.append(", Heap Size: ");
		buf.append(MemoryFormatter.parse(totalMemory));
		buf.append(", Free Mem: ");
		buf.append(MemoryFormatter.parse(memoryAvailable));
		buf.append(", Max Heap Size: ");
		buf.append(MemoryFormatter.parse(maxMemory));
		
		return buf.toString();
	}
	
	private final class UpdateMemoryAction extends AbstractAction
	{
		private UpdateMemoryAction()
		{
			super("Update Memory");
		}
		
		public void actionPerformed(ActionEvent ae)
		{
			new MemoryUpdateTask();
		}
	}
	
	private class MemoryUpdateTask extends BlockerControl
	{
		private MemoryUpdateTask()
		{
			super(MemoryUpdateTask.class.getName(), "Updating...", blocker, false);
			
			startThread();
		}
		
		@Override
		protected void work()
		{
			final Runtime rt = Runtime.getRuntime();
			// totalMemory is read once, so the total label and the used figure come from the same
			// value.
			final long totalMemory = rt.totalMemory();
			final String totalF = MemoryFormatter.parse(totalMemory);
			final String usedF = MemoryFormatter.parse(totalMemory - rt.freeMemory());
	        
			// The labels are changed on the event thread, because work runs on the task's own
			// thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					totalLabel.setText(totalF);
					usedLabel.setText(usedF);
				}
			});

			final Class<?> logging = MemoryLogger.class;
			// Logs only when debug output is enabled for the MemoryLogger key, and at most once
			// per 10,000 ms: after a log at t, an update at t+9000 is skipped and one at t+10001
			// logs.
			if(LoggingManager.isLoggingEnabled(logging, LOG_INTERVAL_MS)) {
				final long now = System.currentTimeMillis();
				if(now - lastLogTime > LOG_INTERVAL_MS) {
					final String fMax = MemoryFormatter.parse(rt.maxMemory());
					final String msg = "Memory State: Max: " + fMax + "; Total: " + totalF + "; Used: " + usedF;
					LoggingManager.debug(logging, msg);
					lastLogTime = now;
				}
			}
		}
	}
	
	private class RunGCAction extends AbstractAction
	{
		private static final String ACTION_NAME = "Attempt GC";
	
		private RunGCAction()
		{
			super(ACTION_NAME);
			
			putValue(Action.SHORT_DESCRIPTION, "Runs the garbage collector to free available memory.");
		}
		
		public void actionPerformed(ActionEvent ae)
		{
			// Assumes the action fired from a JButton. The button stays disabled for the whole GC,
			// so clicks cannot start overlapping runs.
			final JButton btnGC=(JButton)ae.getSource();
			btnGC.setEnabled(false);
			btnGC.setText("Attempting GC...");
			
			new SafeThread("MS GC Thread")
			{
				public void safeRun()
				{
					LoggingManager.info(MemoryView.class, "Clearing application image cache...");
					// Cleared before collecting, so its contents can be reclaimed in the same GC
					// pass.
					app.clearImageCache();
					
					LoggingManager.info(MemoryView.class, "Beginning GC, please wait...");
					doMemCheckAndGC(5,500,null);
					LoggingManager.info(MemoryView.class, "GC Completed.");
	
					SwingUtilities.invokeLater(new Runnable()
					{
						public final void run()
						{
							btnGC.setText(ACTION_NAME);
							btnGC.setEnabled(true);
						}
					});
					
					// Runs after the GC logging and refreshes the labels to show the effect.
					new MemoryUpdateTask();
				}
			}.start();
		}
	}
	
	private BlockerView blocker;
	
	/**
	 * An empty class used only as the logging key in MemoryUpdateTask, so memory debug output is
	 * switched separately from MemoryView's own logs.
	 */
	public static final class MemoryLogger
	{
	}
}
