/*
 * Action labelled "Content Marketplace". When fired, it opens a new marketplace dialog over the
 * component that fired it, using the frame's live connection. If that connection cannot be
 * obtained, it shows a server-unavailable dialog instead. The last opened marketplace is
 * remembered so that disconnect can close its window.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.live.ServerUnavailableWRP;
import com.calsatro.common.threading.SafeRunnable;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class LaunchContentMarketplaceAction extends AbstractAction
{
	private final LiveFrameWRP frame;
	private ContentMarketplaceWRP marketplace;

	public LaunchContentMarketplaceAction(LiveFrameWRP frameWRP)
	{
		super("Content Marketplace");
		this.frame = frameWRP;
	}

	public void disconnect()
	{
		// Disposal is queued on the Swing event thread. Nothing happens if no marketplace was ever
		// opened or it is no longer in a window.
		SwingUtilities.invokeLater(new SafeRunnable("Disconnect")
		{
			@Override
			protected void safeRun()
			{
				if (null != LaunchContentMarketplaceAction.this.marketplace && LaunchContentMarketplaceAction.this.marketplace.isInWindow())
					LaunchContentMarketplaceAction.this.marketplace.disposeWindow();
			}
		});
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			this.marketplace = new ContentMarketplaceWRP(this.frame.accessLive(), true);
			this.marketplace.showDialog((Component)e.getSource());
		}
		catch (LiveConnectionException lce)
		{
			new ServerUnavailableWRP(lce).showDialog(this.frame);
		}
	}
	
}
