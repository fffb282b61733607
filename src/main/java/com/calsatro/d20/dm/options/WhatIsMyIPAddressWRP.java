/*
 * Shows the public IP, the local IP and the server port in read-only fields inside a non-modal
 * panel. Opening the window starts a background task that resolves the public IP with an HTTP GET
 * and then the local IP from the local host address. The task posts both results to the Swing
 * event thread. Both resolvers must run off the event thread, update the blocker's progress
 * message, and return the "Unavailable" sentinel on failure, which isAvailable tests for.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.common.util.net.HTTPResponse;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class WhatIsMyIPAddressWRP extends D20OKReadyPanel {
	public WhatIsMyIPAddressWRP(DM dm) {
		initialize(dm);
	}
	
	@Override
	protected void recognizeWindowOpened(WindowEvent e) {
		// Constructing the task starts its worker thread at once, so the instance need not be
		// kept.
		new DetermineIPTask();
	}
	
	/**
	 * Any string other than the sentinel counts as available, including null, because the
	 * constant's equals returns false for null.
	 */
	public static boolean isAvailable(String s) {
		return !UNAVAILABLE.equals(s);
	}
	
	public static String resolvePublicIP(final BlockerView parentBlocker) {
		// The lookup blocks on network I/O, so callers must stay off the Swing event thread, and
		// this call enforces that first.
		SwingSafe.throwIfEventThread();
		
		parentBlocker.updateMessage("Resolving Public IP...");
		// The pause is concluded in the finally block, so every path, whether success or a caught
		// failure, passes through it.
		MinPause pause = new MinPause(750);
		try {
			String location = "http://www.ip-lookup.example/dl/myip.php";
			URL url = new URL(location);
			// A non-success status is turned into a CommunicationException so that it shares the
			// log-only handling below and ends in the sentinel.
			HTTPResponse response = HTTPRequest.newGetRequest(url.toString()).invoke();
			if(response.hasSuccessfulCode()) {
				return response.convertDataResponseToString();
			}
			else throw new CommunicationException("Failed invoking URL: " + url.toString());
		}
		catch (MalformedURLException e) {
			String msg = "Unable to determine public IP due to www.whatismyip.com error.";
			// Only this failure shows an error dialog over the blocker; communication failures are
			// only logged.
			D20LF.Dlg.showError(parentBlocker, msg);
			LoggingManager.warn(WhatIsMyIPAddressWRP.class, msg, e);
		} 
		catch (CommunicationException e) {
			LoggingManager.warn(WhatIsMyIPAddressWRP.class, "Unable to determine public IP", e);
		} 
		finally {
			pause.conclude();
		}
		
		// Reached only after one of the caught failures.
		return UNAVAILABLE;
	}
	
	public static String resolveLocalIP(final BlockerView parentBlocker) {
		SwingSafe.throwIfEventThread();
		
		parentBlocker.updateMessage("Resolving Private IP...");
		MinPause pause = new MinPause(1000);
		try {
			// If the local host name cannot be resolved, the method shows a dialog, logs the error
			// and returns the sentinel.
			InetAddress ip = InetAddress.getLocalHost();
			return ip.getHostAddress();
		} catch (UnknownHostException e) {
			String msg = "Unable to determine Local IP";
			D20LF.Dlg.showError(parentBlocker, msg);
			LoggingManager.warn(DetermineIPTask.class, msg, e);
		} finally {
			pause.conclude();
		}
		
		return UNAVAILABLE;
	}
	
	/**
	 * Runs on its own thread, looking up the public IP and then the local IP in that order,
	 * against the blocker built in initialize.
	 */
	private class DetermineIPTask extends BlockerControl {
		private DetermineIPTask() {
			super(DetermineIPTask.class.getName(), "Please wait...", blocker, false);
			
			super.setBlockDelay(0);
			
			startThread();
		}
		
		@Override
		protected void work() {
			final String publicIP = resolvePublicIP(blocker);
			final String localIP = resolveLocalIP(blocker);
			
			
			// The fields are set through invokeLater because work runs on the task's thread, not
			// the event thread.
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					publicIPField.setText(publicIP);
					localIPField.setText(localIP);
				}
			});
		}
	}
	
	private void initialize(final DM dm) {
		// Both IP fields show a placeholder until the task replaces it, while the port is read
		// once from the DM here and never refreshed.
		this.localIPField = D20LF.T.field("resolving...", 20, 10);
		this.publicIPField = D20LF.T.field("resolving...", 20, 10);
		this.portField = D20LF.T.field(Integer.toString(dm.accessServerPort()), 20, 10);
		
		JComponent labels[] = {
				LAF.Label.dialog("Public IP"),
				LAF.Label.dialog("Local IP"),
				LAF.Label.dialog("Port")
		};
		
		JTextField fields[] = {
				publicIPField,
				localIPField,
				portField
		};
		
		for (int i = 0; i < fields.length; i++)
			fields[i].setEditable(false);
		
		JComponent panel = PanelFactory.newClearPanel();
		panel.setBorder(D20LF.Brdr.padded(4));
		
		panel.add(D20LF.Pnl.labeled(labels, fields), BorderLayout.CENTER);
		
		super.setModal(false);
		// The blocker must be assigned before the window opens, because the task created then
		// passes it to both resolvers.
		this.blocker = D20LF.Spcl.blocker(panel);
		setLayout(new BorderLayout());
		add(this.blocker, BorderLayout.CENTER);
	}
	
	private BlockerView blocker;
	
	private JTextField localIPField;
	private JTextField publicIPField;
	private JTextField portField;
	
	/**
	 * A sentinel returned by both resolvers on failure and shown as-is in the fields.
	 */
	private static final String UNAVAILABLE="Unavailable";

	@Override
	public String getTitle() {
		return "What is my IP Address?";
	}
}
