/*
 * Builds a launch form with alias, password, IP, port and a touch toggle, into which subclasses
 * place their own option rows; it restores earlier entries from a properties file, validates and
 * saves them, then launches an app on a background task. initialize loads the stored properties
 * and, inside a SafeRunnable, fills the fields, wires Enter in each field to the OK button and
 * calls the initializeAdditional and postInitialize hooks. LaunchAction runs validateInput and
 * saveProperties, then starts LaunchTask, which calls preLaunch, creates the defineTarget app,
 * passes it to launch and doAppInit, and disposes the launcher window. The launchPending flag,
 * shared by the event thread and the task thread, rejects a second launch while one is in
 * progress.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.LabeledPanel;
import com.calsatro.d20.dm.transport.PlayerMessenger;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public abstract class LivePanel_LaunchAbstract extends LivePanel_Abstract
{	private static final String SEPARATOR = "|";

	/**
	 * System property keys read in initialize; when set they take precedence over the stored alias
	 * and preselect the IP, port and password.
	 */
	public static final String AUTO_SELECT_ALIAS_KEY = "d20Pro.alias";
	public static final String AUTO_SELECT_IP_KEY = "d20Pro.IP";
	public static final String AUTO_SELECT_PORT_KEY = "d20Pro.port";
	public static final String AUTO_SELECT_PASSWORD_KEY = "d20Pro.password";

	private JTextField usernameField;
	private JPasswordField passwordField;
	private JComboBox ipCombo;
	private JComboBox portCombo;
	private JCheckBox touchCheck;
	private LivePanelOKCancelConstruct construct;
	private LabeledPanel launchOptions;
	/**
	 * Volatile because LaunchAction sets it on the event thread and LaunchTask clears it on its
	 * own thread after a failure; after a successful launch it stays true.
	 */
	private volatile boolean launchPending = false;

	@Override
	protected final JComponent buildContent()
	{
		// The fields are created before buildContent_LaunchOptions runs, because subclass
		// implementations place them in rows through the getters.
		this.usernameField = D20LF.T.field("", 20);
        usernameField.setToolTipText(LivePanel_LaunchAbstract.Tooltips.NAME);
		this.passwordField = new JPasswordField("");
		getPassword().setFont(D20LF.F.common(20f));
        getPassword().setToolTipText(LivePanel_LaunchAbstract.Tooltips.PASS);
		this.ipCombo = D20LF.Spcl.combo();
		getIP().setFont(D20LF.F.common(20f));
		getIP().setEditable(true);
        getIP().setToolTipText(LivePanel_LaunchAbstract.Tooltips.IP);
		this.portCombo = D20LF.Spcl.combo();
		getPort().setFont(D20LF.F.common(16f));
		getPort().setEditable(true);
        getPort().setToolTipText(LivePanel_LaunchAbstract.Tooltips.PORT);

		this.touchCheck = LAF.Check.dialog("Oversize Interface Elements (Touch)");

		this.launchOptions = buildContent_LaunchOptions();

		// Built after launchOptions because buildConstruct wraps that panel together with the
		// launch and cancel actions.
		this.construct = buildConstruct();

        // Every row from defineFirstAdvancedRow onward starts hidden until the Advanced toggle is
        // selected.
        setAdvancedVisible(false);

		return this.construct;
	}

	private boolean isTouch() {
		return this.touchCheck.isSelected();
	}

	/**
	 * Overrides that call super keep the launch and cancel actions wired; the Judge subclass does
	 * this and then disables OK.
	 */
	protected LivePanelOKCancelConstruct buildConstruct()
	{
		return new LivePanelOKCancelConstruct("Launch " + defineType(), this.launchOptions, new LaunchAction(), new CancelAction());
	}

	protected final LivePanelOKCancelConstruct peekConstruct()
	{
		return this.construct;
	}

    private void setAdvancedVisible(boolean visible)
    {
        // Integer.MAX_VALUE as the end index makes the range run through the last row, however
        // many there are.
        accessLaunchOptions().setVisible(visible,defineFirstAdvancedRow(), Integer.MAX_VALUE);
    }

    /**
     * The subclass puts this row in its own layout, just before its first advanced row, so the
     * toggle stays visible while the rows after it are hidden.
     */
    protected final JComponent buildAdvancedButtonRow()
    {
        JComponent advancedArea = LAF.Area.clear(0, 1);
        advancedArea.add(LAF.Area.Floating.horizontal(touchCheck), BorderLayout.NORTH);

        advancedArea.add(LAF.Area.Floating.horizontal(LAF.ToggleButton.common(new AdvancedAction())), BorderLayout.SOUTH);
        return advancedArea;
    }

    /**
     * Index of the first row hidden by setAdvancedVisible; the Judge form returns 4, hiding the
     * password and port rows.
     */
    protected abstract int defineFirstAdvancedRow();

    protected final LabeledPanel accessLaunchOptions() {
        return launchOptions;
    }

    protected abstract LabeledPanel buildContent_LaunchOptions();

    protected abstract Class<? extends AbstractApp> defineTarget();

	protected abstract String defineType();

	protected abstract void preLaunch() throws UserVisibleException;

	protected abstract void launch(AbstractApp target) throws Exception;

	protected abstract boolean showIP();

	/**
	 * Checks additional fields before launching.
	 */
	protected void verifyAdditional() throws VerificationException
	{
	}

	protected abstract String peekTitleIP();

	protected void writePropertiesAdditional(Properties prop)
	{
	}

	@Override
	protected final void initialize()
	{
        // The file is read on the calling thread, and only the UI updates run inside the
        // SafeRunnable.
        final Properties props = new Properties();
		FileLibrary.loadProperties(props, propertiesFile());

		// Precedence: the system property, then the stored name, then the empty default.
		final String usernameProp = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_ALIAS_KEY, props.getProperty(LivePanel_LaunchAbstract.Prop.Key.NAME, LivePanel_LaunchAbstract.Prop.Default.NAME));

		SafeRunnable updateUILater = new SafeRunnable("LivePanel_LaunchAbstract.initialize")
		{
            @Override
            protected void safeRun()
            {
	            usernameField.setText(usernameProp);

	            if ( showIP() )
	            {
	            	// DefaultComboBoxModel selects the first element of a non-empty array, and
	            	// writeProperties_Combo stores the last selection first, so the previous
	            	// choice comes back selected.
	            	getIP().setModel(new DefaultComboBoxModel(parseList(props, LivePanel_LaunchAbstract.Prop.Key.IP, LivePanel_LaunchAbstract.Prop.Default.IP)));
					String ipProp = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_IP_KEY);
	            	if ( null != ipProp )
	            	{
	            		getIP().setSelectedItem(ipProp);
	            	}
	            }

				getPort().setModel(new DefaultComboBoxModel(parseList(props, LivePanel_LaunchAbstract.Prop.Key.PORT, LivePanel_LaunchAbstract.Prop.Default.PORT)));
				String portProp = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_PORT_KEY);
				if ( null != portProp )
				{
					getPort().setSelectedItem(portProp);
				}

				String touchProp = props.getProperty(Prop.Key.TOUCH, Prop.Default.TOUCH);
				touchCheck.setSelected(Boolean.parseBoolean(touchProp));

				String passProp = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_PASSWORD_KEY);
				if ( null != passProp )
				{
					passwordField.setText(passProp);
				}

				initializeAdditional(props);

				// With auto logon, OK is pressed through a queued call, and the initial focus is
				// not set.
				if ( LivePanel_Splash.isAutoLogon() )
				{
					construct.pressOKQueued();
				}else
				{
					stashFocusComponent(usernameField);
				}

				// Listeners are attached only after every value is set, so the setSelectedItem
				// calls above, which fire combo action events, cannot trigger a launch.
				ActionListener al = construct.buildPressOKListener();
				usernameField.addActionListener(al);
				LivePanel_LaunchAbstract.this.passwordField.addActionListener(al);
				getIP().addActionListener(al);
				getPort().addActionListener(al);

				// Runs last, after the fields are filled and the listeners attached, so subclasses
				// see the final state.
				postInitialize();
            }
		};

		D20LF.swingSafe(updateUILater, true);
	}

	protected void initializeAdditional(Properties props)
	{
	}

	protected void postInitialize()
	{
	}

	public final String accessUsername()
	{
		// Trimmed so an alias of only spaces is treated as empty by validateInput.
		return usernameField.getText().trim();
	}

    public final JTextField getUsername() {
        return usernameField;
    }

    public char[] accessPassword()
	{
		return passwordField.getPassword();
	}

    public final JPasswordField getPassword() {
        return passwordField;
    }

    /**
     * Returns "" when nothing is selected, so validateInput reports a missing IP instead of
     * failing on null.
     */
    public String accessIP()
    {
        Object selected = ipCombo.getSelectedItem();
        if ( null == selected ) return "";
        return selected.toString().trim();
    }

    public final JComboBox getIP() {
        return ipCombo;
    }

    public final JComboBox getPort() {
        return portCombo;
    }

    protected abstract String getLogonPropertiesPath();

    private File propertiesFile() {
        return new File(getFile_LogonPropertiesFolder(), "pref/" + LAUNCH_PRP);
    }

    protected abstract File getFile_LogonPropertiesFolder();

    public final static String LAUNCH_PRP = "launch.prp";

	/**
	 * The combo is editable, so this is either typed text or a history entry.
	 */
	public final String accessPortString()
	{
		return getPort().getSelectedItem().toString().trim();
	}

	/**
	 * Examples: "" focuses the combo and fails; "abc" fails parseInt and is rethrown as a
	 * VerificationException; "70000" exceeds 65535 and fails; "10101" returns 10101.
	 */
	protected final int validatePort() throws VerificationException
	{
		final String portString = accessPortString();
		if ( portString.length() == 0 )
		{
			portCombo.requestFocus();
			throw new VerificationException("Enter a port.  The default value is " + Prop.Default.PORT + ".");
		}

		int portI;
		try
		{
			portI = Integer.parseInt(portString);
		}catch( NumberFormatException nfe )
		{
			throw new VerificationException("Invalid port.  Try the default value " + Prop.Default.PORT + ".", nfe);
		}

		int max = 65535;
		if ( portI > max )
		{
			throw new VerificationException("Invalid port.  Cannot specify a port larger than " + max + ".  Try the default value " + Prop.Default.PORT + ".");
		}

		return portI;
	}

	private String[] parseList(Properties props, String key, String fallback)
	{
		Set<String> collection = new LinkedHashSet<String>();
		StringTokenizer st = new StringTokenizer(props.getProperty(key, fallback), SEPARATOR);
		while( st.hasMoreTokens() )
		{
			collection.add(st.nextToken());
		}
		return collection.toArray(new String[collection.size()]);
	}

	/**
	 * Writes the selection first, then at most 10 model entries. For example, selected "2000" with
	 * model [10101] gives "2000|10101", which parseList reloads as [2000, 10101]. A selection
	 * already in the model appears twice but is deduplicated on load.
	 */
	protected final String writeProperties_Combo(String selected, ComboBoxModel model)
	{
		StringBuffer sbProp = new StringBuffer(selected);
		int maxToStore = Math.min(model.getSize(), 10);
		for ( int i = 0; i < maxToStore; i++ )
		{
			String element = model.getElementAt(i).toString();
			sbProp.append(SEPARATOR);
			sbProp.append(element);
		}
		return sbProp.toString();
	}

	protected void populate(String username, String password, String ip, String port)
	{
		usernameField.setText(username);
		passwordField.setText(password);
		getIP().setSelectedItem(ip);
		getPort().setSelectedItem(port);
	}

	private class CancelAction extends AbstractAction
	{
		private CancelAction()
		{
			super();
			putValue(SHORT_DESCRIPTION, "Cancel launch");
		}

		public void actionPerformed(ActionEvent e)
		{
			// Cancelling returns the frame to its welcome panel.
			LiveFrameWRP uiFrame = accessWRP();
			uiFrame.assignPanel(uiFrame.panelWelcome());
		}
	}

	private class LaunchAction extends AbstractAction
	{
		private LaunchAction()
		{
			super();
			putValue(SHORT_DESCRIPTION, "Launch " + defineType());
		}

		public void actionPerformed(ActionEvent e)
		{
			// Guards against double presses such as Enter followed by a click; the stack trace is
			// logged to show where the second attempt came from.
			if ( launchPending )
			{
				LoggingManager.severe(LaunchAction.class, "Ignoring simultaneous attempt to launch.", new Exception("Stack!"));
			}else
			{
				// Set before validation and cleared only on failure, so the flag covers the whole
				// span from the press to the end of the task.
				launchPending = true;
				try
				{
					validateInput();

					// Saved only after validation passes; saveProperties logs write failures, so
					// they never block the launch.
					saveProperties();

					// The LaunchTask constructor starts its own thread, so nothing more is needed
					// here.
					new LaunchTask();
				}catch( VerificationException exc )
				{
					launchPending = false;
					D20LF.Dlg.showError(accessContent(), exc);
				}
			}
		}

		/**
		 * Checks run in order (alias present, alias characters, port, IP if shown, then the
		 * subclass hook), and the first failure throws, usually after focusing the offending
		 * field.
		 */
		private void validateInput() throws VerificationException
		{
			String username = accessUsername();
			if ( username.length() == 0 )
			{
				usernameField.requestFocus();
				throw new VerificationException("Please enter your alias.");
			}

			if ( !PlayerMessenger.allowedParticipantName(username))
			{
				usernameField.requestFocus();
				throw new VerificationException(PlayerMessenger.formatErrorMessage_ParticipantNameWithInvalidCharacters(username));
			}

			validatePort();

			if ( showIP() )
			{
				String ip = accessIP();
				if ( ip.length() == 0 )
				{
					getIP().requestFocus();
					throw new VerificationException("Enter the IP of the Game.");
				}
			}

			verifyAdditional();
		}

		private void saveProperties()
		{
			try
			{
				Properties prop = new Properties();
				prop.setProperty(Prop.Key.NAME, accessUsername());
				prop.setProperty(Prop.Key.IP, writeProperties_Combo(accessIP(), getIP().getModel()));
				prop.setProperty(Prop.Key.PORT, writeProperties_Combo(accessPortString(), getPort().getModel()));
				prop.setProperty(Prop.Key.TOUCH, Boolean.toString(touchCheck.isSelected()));

				writePropertiesAdditional(prop);

				File propsFile = propertiesFile();
				String description = defineType() + " connection properties";
				FileLibrary.storeProperties(prop, propsFile, description);
			}catch( Exception exc )
			{
				LoggingManager.warn(LaunchAction.class, "Failed to write properties", exc);
			}
		}

		private class LaunchTask extends AbstractPanelTask
		{
			private LaunchTask()
			{
				super(LaunchTask.class);
				startThread();
			}

			@Override
			protected void logic()
			{
				LiveFrameWRP uiFrame = accessWRP();
				// Error dialogs below are owned by the launcher window.
				JFrame owner = (JFrame) SwingUtilities.getWindowAncestor(uiFrame);

				try
				{
					LivePanel_LaunchAbstract.this.preLaunch();
				}catch( UserVisibleException uve )
				{
					// A preLaunch failure clears the flag and returns, leaving the form open for
					// another try.
					launchPending = false;
					D20LF.Dlg.showError(owner, uve);
					return;
				}

				try
				{
					// newInstance needs a no-arg constructor; any failure from here on reaches the
					// fatal handler below.
					AbstractApp app = defineTarget().newInstance();
					app.assignUsername(accessUsername());
					app.assignHints(uiFrame.accessHints());
					// Sets a default title address that the subclass launch may replace.
					app.pokeTitleIP(peekTitleIP());

					// launch runs before doAppInit, so subclass configuration applies before the
					// app initializes.
					launch(app);

                    BlockerView blockable = uiFrame.accessBlockable();
                    blockable.updateMessage("Initializing...");

                    app.doAppInit(blockable, isTouch());

					uiFrame.assignMarkedForDeath(false);

					// The launcher's slideshow and window are torn down only after doAppInit
					// returns normally.
					uiFrame.accessSlideshow().kill();
					uiFrame.disposeWindow();
				}catch( Throwable exc )
				{
					launchPending = false;

					String message = "Unexpected fatal exception";

					D20LF.Dlg.showError(owner, message, exc);

					LoggingManager.fatal(LivePanel_LaunchAbstract.class, message, exc);
					System.exit(-1);
				}
			}
		}
	}

    private class AdvancedAction extends AbstractAction
    {
        private AdvancedAction()
        {
            super("Advanced Options");
            putValue(SHORT_DESCRIPTION, "Toggle advanced actions");
        }

        public void actionPerformed( ActionEvent ae )
        {
            // The source is the toggle button created in buildAdvancedButtonRow.
            boolean visible = ((JToggleButton) ae.getSource()).isSelected();
            setAdvancedVisible(visible);
        }
    }

	protected static final class Tooltips
	{
		protected static final String NAME = "You will be known to other participants by your alias.";
		protected static final String PASS = "Optional game password.  Typically this is left blank for private games.";
		protected static final String IP = "The Internet address to connect to.  Ask the Judge to press the What is My IP button and type that in.";
		protected static final String PORT = "An optional port necessary for certain networks.  The Judge defines the port so ask them for this number.  Usually the port is " + Prop.Default.PORT;
		protected static final String CAMPAIGN = "The active Campaign, which defines the rule set and resources loaded to the tabletop";
	}

	protected static final class Labels
	{
		protected static final String NAME = "alias";
		protected static final String PASS = "password";
		protected static final String IP = "IP address";
		protected static final String PORT = "port";
		protected static final String CAMPAIGN = "campaign";
	}

	/**
	 * Keys and defaults for launch.prp; the IP and PORT values hold SEPARATOR-joined histories,
	 * not single values.
	 */
	public static final class Prop
	{
		public static final class Default
		{
			public static final String NAME = "";
			public static final String IP   = "127.0.0.1";
			public static final String PORT = "10101";
			public static final String CAMP = "";
			public static final String TOUCH = Boolean.FALSE.toString();
		}

		public static final class Key
		{
			public static final String NAME = "name";
			public static final String IP   = "ip";
			public static final String PORT = "port";
			public static final String CAMP = "campaign";
			public static final String TOUCH = "touch";
		}
	}
}
