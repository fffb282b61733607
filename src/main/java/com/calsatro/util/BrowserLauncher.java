/*
 * Opens a file, string, URL or URI in the default browser through java.awt.Desktop, with each
 * overload converting its argument and passing it on until the URI version does the launch. Parse
 * and launch failures are rethrown as a user-visible exception whose message asks the user to copy
 * the link by hand. A Swing hyperlink listener sends activated links down the same path but logs
 * failures instead of throwing.
 */
package com.calsatro.util;

import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Desktop;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class BrowserLauncher
{
	private BrowserLauncher(){}
	
	public static void openURL(File file) throws BrowserNotAvailbleException
	{
		openURL(file.toURI());
	}
	
	public static void openURL(final String url) throws BrowserNotAvailbleException
	{
		try
		{
			openURL(new URL(url));
		}
		catch(MalformedURLException e)
		{
			throw new BrowserNotAvailbleException(url, e);
		}
	}
	
	public static void openURL(final URL url) throws BrowserNotAvailbleException
	{
		try
		{
			openURL(url.toURI());
		}
		catch(URISyntaxException e)
		{
			throw new BrowserNotAvailbleException(url.toString(), e);
		}
	}
	
	public static void openURL(final URI uri) throws BrowserNotAvailbleException
	{
		// Desktop support is checked before getDesktop, which throws on platforms without it, so
		// that case also ends in the link-bearing exception.
		if(!Desktop.isDesktopSupported()) throw new BrowserNotAvailbleException(uri.toString());
		
		Desktop desktop = Desktop.getDesktop();
		if(!desktop.isSupported(Desktop.Action.BROWSE)) throw new BrowserNotAvailbleException(uri.toString());
		
		try
		{
			desktop.browse(uri);
		}
		catch (Exception e)
		{
			// Every browse failure, including I/O or security errors, surfaces as this one
			// exception type.
			throw new BrowserNotAvailbleException(uri.toString(), e);
		}
	}
	
	public static final class BrowserNotAvailbleException extends UserVisibleException
	{
		private static String unavailableMessage(String url)
		{return "Unable to open your default browser. Please copy and paste this link:\n"+url;}

		private BrowserNotAvailbleException(String url)
		{super(unavailableMessage(url));}

		private BrowserNotAvailbleException(String url, Throwable cause)
		{super(unavailableMessage(url), cause);}
	}
	
	public static class HyperlinkAdapter implements HyperlinkListener
	{
		@Override
		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED)
			{
				URL url = e.getURL();
				// Falls back to the event's description string when no URL could be built, so the
				// link is still tried and logged.
				String urlString = url != null ? url.toString() : e.getDescription();
				try
				{
					LoggingManager.info(HyperlinkAdapter.class, "Opening URL: "+urlString);
					BrowserLauncher.openURL(urlString);
				}
				catch(Exception ex)
				{
					// Failures are only logged as a warning, and the listener shows nothing to the
					// user.
					LoggingManager.warn(HyperlinkAdapter.class, "Failed to open URL: "+urlString);
				}
			}
		}
	}
}
