/*
 * Hosts a modal, non-resizable window whose layered pane stacks a slideshow-painted backdrop under
 * a content panel, all wrapped in a blocker view. Panels are swapped through assignPanel on the
 * Swing thread: each gets a back-reference to this frame, its content replaces the previous
 * content, and an InitializePanelTask then runs the panel's initialize behind the blocker. Server
 * access goes through the Live connection provider, whose Connector listener moves to a logout
 * transition when the session is invalidated. Preferences are read lazily from an XML file and
 * cached until written back.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.hints.HintsManager;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.d20server.communications.messages.UserHomeUpdate;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.calsatro.transport2.client.ConnectionListener;
import com.calsatro.transport2.client.TransportClient;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

import org.jdesktop.swingx.JXPanel;

@SuppressWarnings("serial")
public final class LiveFrameWRP extends MGWindowReadyPanel {

	private final LiveSlideshow slideshow;

	private BlockerView blocker;
	private final Backdrop backdrop;
	private final JComponent contentPanel;

	/**
	 * Only the Welcome and UserHome panels are cached here, so the getters below always return the
	 * same instances; Splash and Transition panels are created fresh and never stored.
	 */
	private final Map<Class<? extends LivePanel_Abstract>, LivePanel_Abstract> panelsByType;

	/**
	 * Set inside assignPanel's Swing runnable, and read by Connector and by the license handler to
	 * decide what to re-initialize.
	 */
	private LivePanel_Abstract currentPanel;

	/**
	 * Defaults to true, so closing the window exits the JVM unless assignMarkedForDeath(false) was
	 * called first.
	 */
	private boolean markedForDeath = true;

	private final HintsManager hints;
	private final LiveConnectionProvider live;

	/**
	 * Used to size the layered children explicitly, because a JLayeredPane has no layout manager
	 * by default.
	 */
	private static final Dimension FRAME_SIZE = new Dimension(400, 500);
	private LivePreferences prefs = null;

	public LiveFrameWRP() {
		this.live = new Live();
		this.currentPanel = null;
		this.hints = new HintsManager(this, "Context");

		this.backdrop = new Backdrop();
		this.contentPanel = PanelFactory.newClearPanel();

		this.slideshow = new LiveSlideshow(this.backdrop);
		// The preferred size comes from the slideshow, not from FRAME_SIZE.
		this.setPreferredSize(this.slideshow.accessSize());

		// Must run after backdrop and contentPanel exist, since it adds both to the layered pane.
		buildLayout();

		this.setModal(true);
		this.setResizable(false);

		this.panelsByType = new HashMap<>();
		this.panelsByType.put(LivePanel_Welcome.class, new LivePanel_Welcome());
		this.panelsByType.put(LivePanel_UserHome.class, new LivePanel_UserHome());

		// The splash is shown first and is not kept in panelsByType.
		this.assignPanel(new LivePanel_Splash());
	}

	public LiveConnectionProvider accessLive() {
		return this.live;
	}

	public HintsManager accessHints() {
		return this.hints;
	}

	/**
	 * Each call asks the transport for its server stub again; a LiveConnectionException from the
	 * provider propagates to the caller.
	 */
	public UserHomeServices accessUserHomeServices() throws LiveConnectionException {
		return (UserHomeServices) accessTransport().accessServerStub();
	}

	public UserHomeUpdate accessUserHomeUpdate() throws LiveConnectionException {
		// Issues a fresh refresh call every time; nothing is cached.
		return accessUserHomeServices().refresh();
	}

	public boolean isAuthorizedForRole(int role) throws LiveConnectionException {
		return accessUserHomeServices().getUserAuthorizations().isAuthorizedForRole(role);
	}

	public TransportClient accessTransport() throws LiveConnectionException {
		return this.live.accessTransport();
	}

	public void disconnect() {
		this.live.disconnect();
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent e) {
		// Disconnects only while the transport is still valid, then exits the whole JVM if still
		// marked for death.
		if (this.live.isTransportValid())
			disconnect();

		if (this.markedForDeath) {
			System.exit(0);
		}
	}

	public void assignMarkedForDeath(boolean markedForDeath) {
		this.markedForDeath = markedForDeath;
	}

	public LivePanel_Welcome panelWelcome() {
		return (LivePanel_Welcome) panelsByType.get(LivePanel_Welcome.class);
	}

	public LivePanel_UserHome panelUserHome() {
		return (LivePanel_UserHome) panelsByType.get(LivePanel_UserHome.class);
	}

	void transition(LivePanel_Transition.Task task) {
		this.assignPanel(new LivePanel_Transition(task));
	}

	void assignPanel(final LivePanel_Abstract panel) {
		// The panel gets its frame before accessContent runs, so a panel building its content can
		// already reach this frame; a null content leaves the area empty, and validate plus
		// repaint are needed after changing children.
		D20LF.swingSafe(new SafeRunnable(this.getClass().getName() + ".assignPanel()") {
			protected void safeRun() {
				panel.assignWRP(LiveFrameWRP.this);
				currentPanel = panel;
				contentPanel.removeAll();
				JComponent content = panel.accessContent();
				if (null != content)
					contentPanel.add(content, BorderLayout.CENTER);
				contentPanel.validate();
				contentPanel.repaint();
				// The task starts itself in its constructor, so creating it is enough to run
				// initialize; the object is not kept.
				new InitializePanelTask(panel);
			}
		}, true);
	}

	public BlockerView accessBlockable() {
		return this.blocker;
	}

	private void buildLayout() {
		JLayeredPane layered = new JLayeredPane();
		// The higher layer number draws on top, so content sits over the backdrop.
		layered.add(contentPanel, new Integer(1));
		layered.add(backdrop, new Integer(0));

		contentPanel.setSize(FRAME_SIZE);
		backdrop.setSize(FRAME_SIZE);

		// The blocker wraps the layered pane and is the only child of this panel; accessBlockable
		// hands it to panels and tasks.
		this.blocker = D20LF.Spcl.blocker(layered);
		this.blocker.setAnimated(true);

		this.setOpaque(true);
		this.setBackground(Color.BLACK);
		this.setLayout(new BorderLayout());
		this.add(this.blocker);
	}

	/**
	 * Non-opaque, so it paints its superclass content and then the slideshow over it.
	 */
	private class Backdrop extends JXPanel {
		private Backdrop() {
			this.setLayout(new BorderLayout());
			this.setOpaque(false);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			slideshow.paint(g);
		}
	}

	private class InitializePanelTask extends BlockerControl {
		private final LivePanel_Abstract panel;

		private InitializePanelTask(LivePanel_Abstract panel) {
			super(InitializePanelTask.class.getName(), "", blocker, false);
			this.panel = panel;

			this.setBlockDelay(0);

			startThread();
		}

		@Override
		protected void work() {
			// The MinPause is created before initialize and concluded after it, pacing the task
			// against the value 400.
			final MinPause minPause = new MinPause(400);
			this.panel.initialize();
			minPause.conclude();
		}
	}

	private class Connector implements ConnectionListener {

		/**
		 * The current panel is told to disconnect before the logout transition is assigned, and
		 * the dialog is shown last.
		 */
		public void sessionInvalidated() {
			String msg = "Disconnected due to inactivity.";
			LoggingManager.info(Connector.class, msg);
			currentPanel.disconnect();
			transition(new LiveTask_Logout());

			D20LF.Dlg.showInfo(LiveFrameWRP.this, msg);
		}

		public void updateConnectionStatus(boolean isConnected) {
			LoggingManager.info(Connector.class, "^%^%^% isConnected: " + isConnected + "  %^%^%^");
		}
	}

	private class Live extends LiveConnectionProvider {
		protected ConnectionListener buildConnectionListener() {
			return new Connector();
		}

		/**
		 * Re-runs initialization only when the user home panel is the one showing, compared by
		 * identity with the cached instance.
		 */
		public void handleNewLicensePurchased(LicenseDetails details) {
			D20LF.Dlg.showInfo(LiveFrameWRP.this, "A new license has arrived.");

			D20LF.swingSafe(new SafeRunnable(this.getClass().getName() + ".assignPanel()") {
				protected void safeRun() {
					if (currentPanel == panelUserHome()) {
						new InitializePanelTask(currentPanel);
					}
				}
			}, true);
		}

		public void triggerHint(String tag, Component source) {
			hints.triggerHint(tag, source);
		}
	}

	public LiveSlideshow accessSlideshow() {
		return slideshow;
	}

	/**
	 * Returns null when the system property is not set.
	 */
	public static String peekOverriddenHostOrNull() {
		return System.getProperty("d20ServerHostOverride");
	}

	/**
	 * With host override "localhost" and port override "9000", "d20Pro Live" becomes "d20Pro Live
	 * [LIVE:localhost:9000]"; without a host override the port property is ignored and the title
	 * is unchanged.
	 */
	public static String decorateTitle(String title) {
		String override = peekOverriddenHostOrNull();
		if (null != override) {
			title = title + " [LIVE:" + override;

			String port = System.getProperty("d20ServerPortOverride");
			if (null != port)
				title += ":" + port;

			title += "]";
		}

		return title;
	}

	@Override
	public String getTitle() {
		return decorateTitle("d20Pro Live");
	}

	public String accessUser() {
		return this.live.accessUser();
	}

	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	private static File prefFile() {
		return new File("d20ProLivePref.xml");
	}

	/**
	 * Never returns null: a missing or unreadable file yields a default LivePreferences, which is
	 * then cached, so a failed read is not retried.
	 */
	public LivePreferences prefRead() {
		if (null != prefs)
			return prefs;

		File file = prefFile();
		if (file.exists()) {
			try {
				prefs = (LivePreferences) XML.fromXML(file);
			} catch (Exception e) {
				LoggingManager.severe(LiveFrameWRP.class, "Failed to read LivePreference", e);
			}
		}

		if (null == prefs)
			prefs = new LivePreferences();

		return prefs;
	}

	/**
	 * Writes nothing unless prefRead was called first; write errors are logged, not thrown.
	 */
	public void prefWrite() {
		if (null == prefs)
			return;

		File file = prefFile();

		try {
			XML.toXML(prefs, file);
		} catch (Exception e) {
			LoggingManager.severe(LiveFrameWRP.class, "Failed to write LivePreference to file: "
					+ file.getAbsolutePath(), e);
		}
	}

	public void keepAlive() {
		this.live.keepAlive();
	}
}
