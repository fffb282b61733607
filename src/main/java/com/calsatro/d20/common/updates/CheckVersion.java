/*
 * Checks for a newer release, but only if the preference allows it. The update URL is the first
 * line read from res/updates.dat, or the default when that file is missing, unreadable or empty.
 * The text at that URL and the built-in version are each parsed as dotted integers, and a modal
 * dialog opens only when the remote version is newer. Any failure along the way is logged and ends
 * the check quietly. When the dialog closes with its box unchecked, the preference is turned off
 * and saved, which skips later checks.
 */
package com.calsatro.d20.common.updates;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.lf.D20SmartColorLabel;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.live.LivePreferences;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class CheckVersion {

	/**
	 * The fallback returned by readUpdatesUrl.
	 */
	private static String defaultUpdatesUrl = "";

	public static void checkForUpdate(LiveFrameWRP liveFrameWRP, LivePreferences pref) {
		// NewVersionWRP turns this off when the user unchecks "Check for updates on startup".
		if (!pref.isShowUpdateNotification())
			return;
		LoggingManager.info(CheckVersion.class, "Checking for d20Pro updates.");
		final String url = readUpdatesUrl();
		final String remoteVersion = fetchRemoteText(url);
		// fetchRemoteText returns an empty string after any failure, so an empty result stops the
		// check here.
		if (remoteVersion.isEmpty()) {
			return;
		}

		String localVersion = D20.VERSION;
		LoggingManager.info(CheckVersion.class, "Installed version: " + localVersion + " :: Available Version: " + remoteVersion);

		// Both strings must be dot-separated integers; a part like "1b" throws
		// NumberFormatException, and the check then ends without a message.
		Version local;
		Version remote;
		try {
			local = new Version(localVersion);
			remote = new Version(remoteVersion);
		} catch (NumberFormatException e) {
			LoggingManager.warn(CheckVersion.class, "Could not parse version text. " + e);
			return;
		}

		// Equal versions compare as not newer, so no dialog appears.
		if (remote.isNewerThan(local)) {
			NewVersionWRP newVersionWRP = new NewVersionWRP(remote, liveFrameWRP);
			newVersionWRP.showDialog(liveFrameWRP);
		}

	}

    private static String readUpdatesUrl() {
        String url = defaultUpdatesUrl;
        // A relative path, resolved against the working directory.
        File f = new File("res/updates.dat");
        if (!f.exists()) {
            LoggingManager.warn(CheckVersion.class, "Could not open updates.dat to get the updates url. Falling back to the default. " + defaultUpdatesUrl);
            return url;
        }

        String[] lines = null;
        try {
            lines = FileLibrary.readLinesFromFile(f, '#');
        } catch (IOException e) {
            LoggingManager.warn(CheckVersion.class, "Could not read updates.dat. The file may be corrupt!");
        }

        // Null after an IOException, or no lines, falls back to the default; otherwise only the
        // first line is used.
        if (lines == null || lines.length == 0) {
            return url;
        }
        return lines[0];
    }

	private static String fetchRemoteText(final String url) {
		String remoteVersion = "";
		BufferedReader in = null;
		try {
			URL oracle = new URL(url);
			URLConnection connection = oracle.openConnection();
			// The 8-second timeouts limit how long the calling thread can block.
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			// Lines are joined with no separator, so a body of "1.2" then "3" becomes "1.23".
			while ((line = in.readLine()) != null)
				remoteVersion += line;
		} catch (MalformedURLException e) {
			LoggingManager.warn(CheckVersion.class, "The url " + url + " is malformed. " + e);
		} catch (IOException e) {
			LoggingManager.warn(CheckVersion.class, "Could not get data from " + url + "." + e);
		}
		// Runs on both the success path and the failure path, so the stream is closed whenever it
		// was opened.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				LoggingManager.warn(CheckVersion.class, "Could not close input stream." + e);
			}
		}

		return remoteVersion;
	}

	private static class Version {
		private int major = 0;
		private int minor = 0;
		private int micro = 0;

		public Version(String version) {
			String[] split = version.split("\\.");

			for (int i = 0; i < split.length; i++) {
				switch (i) {
					case 0:
						major = Integer.parseInt(split[i]);
						break;
					case 1:
						minor = Integer.parseInt(split[i]);
						break;
					case 2:
						micro = Integer.parseInt(split[i]);
						break;
				}
			}
		}

		@Override
		public String toString() {
			// micro is left out when it is 0, so 2.5.0 prints as "2.5".
			String version = major + "." + minor;
			if (micro > 0) {
				version = version + "." + micro;
			}
			return version;
		}

		/**
		 * Compares field by field, and the first field that differs decides. 3.0 against 2.9.9 is
		 * newer because major 3 beats 2. 2.5 against 2.5.0 is not newer.
		 */
		public boolean isNewerThan(Version other) {
			if (this.getMajor() != other.getMajor()) {
				return this.getMajor() > other.getMajor();
			} else if (this.getMinor() != other.getMinor()) {
				return this.getMinor() > other.getMinor();
			} else if (this.getMicro() != other.getMicro()) {
				return this.getMicro() > other.getMicro();
			}
			return false;
		}

		public int getMajor() {
			return major;
		}

		public int getMinor() {
			return minor;
		}

		public int getMicro() {
			return micro;
		}

	}

	private static class NewVersionWRP extends D20OKReadyPanel {
		private final JCheckBox checkOnStartup;
		private final LiveFrameWRP wrp;

		NewVersionWRP(Version remoteVersion, LiveFrameWRP liveFrameWRP) {
			wrp = liveFrameWRP;

			checkOnStartup = D20LF.Bttn.check("Check for updates on startup");
			// The box starts checked, so closing the dialog without touching it keeps update
			// checks on.
			checkOnStartup.setSelected(true);
			checkOnStartup.setForeground(Color.GRAY);

			String fullMessage = "Version " + remoteVersion.toString() + " of d20Pro is available! " + "\nGo to www.product-vendor.example to get the latest release.";

			setLayout(new BorderLayout());
			add(buildContent(fullMessage), BorderLayout.CENTER);

			setModal(true);
			setResizable(true);
		}

		private JComponent buildContent(String message) {
			JComponent panel_outline = PanelFactory.newClearPanel();
			D20SmartColorLabel lbl_ordealText = new D20SmartColorLabel(message, new Dimension(400, 350));
			panel_outline.add(lbl_ordealText, BorderLayout.CENTER);
			panel_outline.add(PanelFactory.newFloatingPanelH(checkOnStartup), BorderLayout.SOUTH);
			panel_outline.setBorder(D20LF.Brdr.padded(4, 4, 0, 4));

			return panel_outline;
		}

		@Override
		protected void recognizeWindowClosed(WindowEvent e) {
			// stop showing update notifications when the user unchecked the box
			boolean disableNotification = !checkOnStartup.isSelected();
			// This only ever turns the preference off. The value is changed through prefRead and
			// then saved with prefWrite, in that order.
			if (disableNotification) {
				wrp.prefRead().setShowUpdateNotification(false);
				wrp.prefWrite();
			}

		}

		@Override
		public String getTitle() {
			return "Update Available";
		}
	}

}
