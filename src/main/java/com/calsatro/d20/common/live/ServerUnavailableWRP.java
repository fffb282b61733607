/*
 * Builds an error dialog for a failed live connection. The superclass constructor receives the
 * collapsed exception message. Below it, a read-only HTML pane shows a remote site-status page
 * inside a white box with a lowered bevel border and 4 pixels of top padding. If the page cannot
 * be loaded, the failure is logged and the dialog shows only the message.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;

public class ServerUnavailableWRP extends D20LF.Dlg.ErrorDialog
{
	private static final String SITE_STATUS_URL = "http://www.status.example/siteStatusApp.php";

	public ServerUnavailableWRP(LiveConnectionException lce)
	{
		super(ObjectLibrary.buildCollapsedExceptionMessage(lce));
		
		try
		{
			// The JEditorPane URL constructor loads the page right away and throws IOException on
			// failure, which skips all of the status-box layout below.
			JEditorPane html = new JEditorPane(SITE_STATUS_URL);
			html.setEditable(false);

			JComponent box = LAF.Area.color(Color.WHITE);
			box.setBorder(BorderFactory.createLoweredBevelBorder());

			box.add(html, BorderLayout.CENTER);
			JComponent boxBuffer = LAF.Area.clear();
			boxBuffer.setBorder(D20LF.Brdr.padded(4, 0, 0, 0));
			boxBuffer.add(box);

			
			add(boxBuffer, BorderLayout.SOUTH);
		}
		catch (IOException ioe)
		{
			LoggingManager.warn(ServerUnavailableWRP.class, "Failed to load: "+ SITE_STATUS_URL, ioe);
		}
	}

	@Override
	public String getTitle()
	{
		return "Communication Error";
	}
}
