/*
 * A Swing "Help" action that opens the user's web browser at an online help site. At each launch
 * it fetches the help address with a GET request to a lookup URL, whose response body is the
 * address. Any failure in that lookup falls back to a fixed default address. A
 * UserVisibleException from opening the browser is shown as an error dialog over the given
 * component.
 */
package com.calsatro.d20.common.util;

import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.common.util.net.HTTPResponse;
import com.calsatro.d20.common.D20LF;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class WebHelpAction extends AbstractAction
	{
		private static final String HELP_SITE_LOOKUP_URL = "http://www.tabletop.example/helpsite";
		private static final String DEFAULT_HELP_URL = "http://help.tabletop.example/";
		
		public WebHelpAction()
		{
			super("Help");
			putValue( Action.SHORT_DESCRIPTION, "Launches your default Web browser to d20Pro Online Help");
		}
		
		/**
		 * Any exception in the lookup is logged and replaced with DEFAULT_HELP_URL, so this method
		 * never returns null.
		 */
		private static String lookupHelpUrl() {
			String url = null;
			
			try {
				// Lookup the correct help website from a URL
				HTTPResponse successMsg = HTTPRequest.newGetRequest(HELP_SITE_LOOKUP_URL).invoke();
				if(!successMsg.hasSuccessfulCode())
					throw new CommunicationException("Failed invoking URL: "+HELP_SITE_LOOKUP_URL);
				
				url = successMsg.convertDataResponseToString();
				// Parsing with URL only validates the fetched text. A MalformedURLException lands
				// in the catch below and selects the default address.
				new URL(url);
			} catch (Exception e) {
				StringBuilder errMsg = new StringBuilder("Error locating the help site location. Defaulting to ");
				errMsg.append(DEFAULT_HELP_URL);
				if(e instanceof CommunicationException){
					CommunicationException ce = (CommunicationException)e;
					// Server response details are appended only when the CommunicationException
					// carries a response.
					if(ce.isResponseAvailable())
						errMsg.append(", details - ").append(ce.getResponse().toString());
				}
				LoggingManager.warn(WebHelpAction.class, errMsg.toString(), e);
				url = DEFAULT_HELP_URL;
			}
			return url;
		}
		
		/**
		 * @param parent the component an error dialog is shown over
		 */
		public static void launchWebHelp(Component parent)
		{
			try
			{
				BrowserLauncher.openURL(lookupHelpUrl());
			} catch (UserVisibleException e)
			{
				D20LF.Dlg.showError(parent, e);
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			// The event source must be a Component, since it is cast before use.
			launchWebHelp((Component)e.getSource());
		}
	}
