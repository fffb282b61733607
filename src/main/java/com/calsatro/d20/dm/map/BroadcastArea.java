/*
 * Shows one button that sends the current game and map out through the DM's channels. Pressing it
 * calls broadcast with a null filter, which disables the button and starts a BroadcastTask. The
 * task's work sends the game and map, then re-enables the button whether or not the send throws.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.SwingSafe;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public final class BroadcastArea extends JComponent
    {
    private final DM dm;

    private final JButton broadcastButton;

    public BroadcastArea(final DM dmc)
        {
        this.dm = dmc;
        this.broadcastButton = LAF.Button.png("broadcast", new BroadcastAction());
        
        setLayout(new BorderLayout());
        add(this.broadcastButton, BorderLayout.CENTER);
        }

    final void broadcast(final Set<Long> filter)
    	{
    	// Must run on the event thread, because it changes the button's state directly.
    	SwingSafe.throwIfNotEventThread();
    	
    	// Re-enabled only in BroadcastTask.work's finally block, so the button can't start a
    	// second broadcast while one is pending.
    	this.broadcastButton.setEnabled(false);

    	// The task's constructor calls startThread itself, so the instance does not need to be
    	// kept.
    	new BroadcastTask(filter);
    	}

	public class BroadcastTask extends BlockerControl
		{
		private final Set<Long> targets;
		
		private BroadcastTask(Set<Long> filter)
			{
			super("BroadcastTask", "Broadcasting Game and Map...", dm.accessGameBlockerView(), false);
			
			this.targets = filter;
			
			startThread();
			}

		@Override
		protected void work()
			{
			try
				{
				// The map view's map is cast to DMMapModel, and targets is null when the broadcast
				// came from the button.
				dm.accessChannels().sendGameAndMap(dm.accessGameNative(), (DMMapModel) dm.accessMapView().accessMap(), this.targets);
				}
			finally
				{
				// invokeLater puts the re-enable on the event thread, and the finally block runs
				// it even when sendGameAndMap throws.
				SwingUtilities.invokeLater(() -> broadcastButton.setEnabled(true));
				}
			}
		}
    
    private class BroadcastAction extends AbstractAction
        {
        private BroadcastAction()
            {
            super("Broadcast");
            putValue(Action.SHORT_DESCRIPTION, "Sends the latest game state to PCs (F5)");
            }

        @Override
        public void actionPerformed(final ActionEvent evt)
            {
            broadcast(null);
            }
        }
    }
