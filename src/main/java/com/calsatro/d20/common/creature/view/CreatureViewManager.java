/*
 * Keeps one inspection dialog per creature UIN in a map, so each creature is shown at most once
 * and can be brought to the front, refreshed or disposed by UIN. Refresh and dispose run on the
 * Swing event thread, directly when the caller is already on it and otherwise queued with
 * invokeLater. A window listener removes the map entry when the dialog closes, so isShowing turns
 * false and show can be called again for that UIN.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class CreatureViewManager
{
	private AbstractApp app;
	
	/**
	 * Maps a Long UIN to its ViewWrapper; entries are added in show and removed by the dialog's
	 * window listener.
	 */
	private Map views;
	
	public CreatureViewManager(AbstractApp app)
	{
		this.app = app;
		
		this.views = new HashMap();
	}
	
	public boolean isShowing(long UIN)
	{
		return this.views.containsKey(new Long(UIN));
	}
	
	/**
	 * Throws instead of returning null, so callers check isShowing first when a missing view is
	 * normal.
	 */
	private ViewWrapper lookup(long UIN)
	{
		ViewWrapper viewWrapper = (ViewWrapper)this.views.get(new Long(UIN));
		
		if(viewWrapper==null)
			throw new IllegalArgumentException("UIN "+UIN+" does not have a CreatureView");
		
		return viewWrapper;
	}
	
	public void demand(long UIN)
	{
		ViewWrapper viewWrapper = lookup(UIN);
		viewWrapper.dialog.toFront();
	}
	
	public void refresh(final long UIN, final GenericCreatureModel creature)
	{
		SafeRunnable sRun = new SafeRunnable("CreatureViewManager.refresh")
		{
			@Override
			protected void safeRun()
			{
				// The dialog may have closed before this queued task runs, so its presence is
				// checked again here.
				if(isShowing(UIN))
				{
					ViewWrapper viewWrapper = lookup(UIN);
					viewWrapper.view.refresh(creature);
				}
			}
		};
		
		if(SwingUtilities.isEventDispatchThread())
			sRun.run();
		else
			SwingUtilities.invokeLater(sRun);
	}
	
	public void show(final long UIN, final InspectCreatureView view)
	{
		// Duplicate UINs are rejected, so the earlier dialog must close first.
		if(isShowing(UIN))
			throw new IllegalArgumentException("UIN "+UIN+" already has a shown CreatureView");
		
		ViewWrapper viewWrapper = new ViewWrapper();
		
		viewWrapper.view = view;
		
		viewWrapper.dialog = view.buildDialog(this.app.accessFrame());
		viewWrapper.dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				LoggingManager.info(CreatureViewManager.class, "UIN "+UIN+" is closing");
				
				// Removal happens on both closing and closed, and removing a key that is already
				// gone from a HashMap does nothing.
				CreatureViewManager.this.views.remove(new Long(UIN));
			}
			
			@Override
			public void windowClosed(WindowEvent e)
			{
				LoggingManager.info(CreatureViewManager.class, "UIN "+UIN+" is closed");
				
				CreatureViewManager.this.views.remove(new Long(UIN));
			}
		});
		
		// Registered before setVisible, so if the dialog is modal and setVisible blocks, the view
		// can already be found by UIN.
		this.views.put(new Long(UIN), viewWrapper);
		viewWrapper.dialog.setVisible(true);
	}
	
	public void dispose(final long UIN)
	{
		SafeRunnable sRun = new SafeRunnable("CreatureViewManager.dispose")
		{
			@Override
			protected void safeRun()
			{
				if (isShowing(UIN))
					lookup(UIN).view.disposeWindow();
			}
		};
		
		if(SwingUtilities.isEventDispatchThread())
			sRun.run();
		else
			SwingUtilities.invokeLater(sRun);
	}
	
	private class ViewWrapper
	{
		private JDialog dialog;
		
		private InspectCreatureView view;
	}
}
