/*
 * Boots the desktop client. main calls initApp, which starts error capture and logging, logs
 * version and system details, and installs the look and feel. It then applies an optional XML
 * launch file named on the command line as system properties, and builds, centers and shows the
 * main frame. Startup failures are caught in main: silent ones are only logged, others also show
 * an error dialog over a splash window, and both end through doExit. The class also holds shared
 * constants, exit codes, file extensions and the DLC key file naming rule.
 */
package com.calsatro.d20;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.util.ErrCaptureStream;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

public final class D20
	{
	private static final Logger LOG = Logger.getLogger(D20.class);

	public static final String PRODUCT_NAME = "d20Pro";

	public static String VERSION = "3.4.8";
	public static boolean VERSION_IS_BETA = false;
	
	public static final String TRIAL_HANDSHAKE = "TrialSuccessTS";
	public static final String TRIAL_HANDSHAKE2 = "TrialSuccessTS2";
	public static final String TRIAL_HANDSHAKE3 = "TrialSuccessTS3";

	public static final String SUPPORT_EMAIL = "support@company.example";

	private static final String LOG4J_PROPERTIES_FILE = "log4j.prp";

	public static final String COMMENT = "#";
	
	public static final String GUEST_LICENSE_NAME = "Guest";

	private D20() {
		// NO INSTANTIATION OF CLASS
	}

	/**
	 * Uses the log4j property file from the resource path when it exists, and otherwise falls back
	 * to LoggingManager's standard-output implementation, so logging is initialized on both paths
	 * before the warning is written.
	 */
	public static void initLog4J() {
		File logProps = new File(D20LF.Pth.res() + LOG4J_PROPERTIES_FILE);
		if (logProps.isFile()) {
			LoggingManager.initLog4jImpl(logProps.getAbsolutePath(), true, (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3));
			LOG.debug("Logging initialized.");
		}else{
			LoggingManager.initSysOutImpl(50000);
			LOG.warn("No logging property file found, defaulting to logging only FATAL events.");
		}
	}

	private static void logJavaVersion() throws InitializationException {

		String javaVersion = System.getProperty("java.version", "?");

		LOG.info("Java version: " + javaVersion);
	}

	private static void initApp(String[] args) throws InitializationException {
		// Registered before logging and every later step; doExit shuts it down again.
		ErrCaptureStream.registerErrorCaptureLogging();

		initLog4J();

		LOG.info(PRODUCT_NAME + " version: " + VERSION);
		
		LOG.debug("System Properties:\n"
			+ ObjectLibrary.formatCollection(System.getProperties().entrySet(), "\n"));

		// The look and feel is installed before any Swing component below is built.
		LAF.initLookAndFeel();
		
		logJavaVersion();

		// The launch file is applied before the frame is built, so the system properties it sets
		// already exist when the frame is created.
		String launchFile = parseLaunchFile(args);
		LOG.debug("Launch file: " + launchFile);
		if (null != launchFile)
			applyLaunchFile(launchFile);

		System.setProperty("awt.useSystemAAFontSettings", "on");
		System.setProperty("swing.aatext", "true");
		JFrame frame = new LiveFrameWRP().buildFrame();
		frame.setIconImage(D20LF.Icn.frame().getImage());
		frame.setLocationRelativeTo(null);


		// Platform hooks are attached to the frame before it is shown.
		MacHandler.initialize(new MacHandler.LiveAppAdapter(frame));
		
		frame.setVisible(true);
		
	}

	/**
	 * Builds an undecorated, packed frame centered on screen, with the version label, logo and a
	 * Loading label on black, then shows it and returns it so callers can use it as a dialog
	 * parent.
	 */
	public static JFrame buildAndShowSplashWindow() {
		JLabel label = D20LF.L.labelCommon("Loading...", 12);
		label.setForeground(D20LF.C.onBlack());

		JPanel coreArea = LAF.Area.color(Color.BLACK);
		coreArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		coreArea.add(D20LF.L.version(), BorderLayout.NORTH);
		coreArea.add(new JLabel(D20LF.Icn.d20Logo()), BorderLayout.CENTER);
		coreArea.add(label, BorderLayout.SOUTH);

		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(coreArea, BorderLayout.CENTER);
		contentPane.setBorder(BorderFactory.createRaisedBevelBorder());

		final JFrame splash = new JFrame(PRODUCT_NAME);
		splash.setIconImage(D20LF.Icn.frame().getImage());
		splash.setUndecorated(true);
		splash.getContentPane().add(contentPane);
		splash.pack();
		splash.setLocationRelativeTo(null);
		splash.setVisible(true);
		return splash;
	}

	/**
	 * Shows a modal error dialog over a fresh splash window, centered on screen by hand: for a
	 * 1920x1080 screen and a 400x150 dialog it lands at (760, 465). setVisible blocks until the
	 * dialog is closed.
	 */
	private static void showErrorDialog(String message, String title) {
		JOptionPane p = new JOptionPane(message, JOptionPane.ERROR_MESSAGE);

		final JFrame splash = D20.buildAndShowSplashWindow();

		JDialog dialog = p.createDialog(splash, title);

		try {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			Dimension dialogSize = dialog.getSize();

			dialog
					.setLocation((screenSize.width / 2) - (dialogSize.width / 2),
							(screenSize.height / 2) - (dialogSize.height / 2));
		} catch (Exception e) {
			// failing to center the dialog is not fatal
			e.printStackTrace();
		}

		dialog.setVisible(true);
	}

	/**
	 * Returns true only when the user picks OK; Cancel or closing the dialog gives false.
	 */
	private static boolean showConfirmDialog(String message, String title) {
		final JFrame splash = D20.buildAndShowSplashWindow();
		int returnVal = JOptionPane.showConfirmDialog(splash,
				message,
				title,
				JOptionPane.OK_CANCEL_OPTION);
		return returnVal == JOptionPane.OK_OPTION;
	}

	public static final void main(String[] args) {
		int exitCode = ExitCode.NORMAL;
		try {
			initApp(args);
			// Any value other than NORMAL marks success, so the exit below is skipped and the
			// visible frame keeps the application running.
			exitCode = -1;
		} catch (SilentInitException e) {
			LOG.warn("Failed to initialize", e);
		} catch (Throwable t) {
			LOG.fatal("Unexpected throwable initializing app", t);
			final String message = "Failed to initialize.\n"
				+ ObjectLibrary.buildCollapsedExceptionMessage(t);
			showErrorDialog(message, "Error");
		}

		// still unchanged means initialization failed
		if (ExitCode.NORMAL == exitCode)
			doExit(-1);
	}

	public interface FileExtension {
		String CTR = "d20_ctr";

		String MAP = "d20_map";

		String HANDOUT = "d20_handout";

		String PLUGIN = "d20_plugin";
	}

	public interface ExitCode {
		int NORMAL = 0;

		int CANT_APP_INIT = -3;

		int READ_ONLY_FILESYSTEM = -7;

	}

	/**
	 * Joins the arguments with spaces and returns the trimmed text after the first "d20Pro.exe "
	 * marker; arguments "d20Pro.exe" and "game.xml" give "game.xml". It returns null with no
	 * arguments, no marker or nothing after it. The marker needs a trailing space, so it is not
	 * found when the executable is the last argument.
	 */
	private static String parseLaunchFile(String[] args) {

		if (args.length == 0) {
			LOG.debug("No command line args");
			return null;
		}

		String argsStr = ObjectLibrary.formatArray(args, " ");
		LOG.debug("Command line args: " + argsStr);
		
		String launchKey = PRODUCT_NAME+".exe ";
		int iLoc = argsStr.indexOf(launchKey);
		if (iLoc >= 0) {
			String launchFile = argsStr.substring(iLoc
					+ launchKey.length()).trim();
			if (!launchFile.isEmpty()) {
				return launchFile;
			}
		}

		return null;
	}

	/**
	 * Reads alias, IP, password and port from the XML file. If any is missing nothing is set;
	 * otherwise all four become system properties, along with the App and Autologon flags. The
	 * password is masked in the log, and a file that fails to parse is only logged, so startup
	 * continues.
	 */
	private static void applyLaunchFile(String launchFile) {

		try {
			XMLConfiguration xml = new XMLConfiguration(launchFile);

			String alias = xml.getString(LaunchKey.ALIAS);
			String ip = xml.getString(LaunchKey.IP);
			String password = xml.getString(LaunchKey.PASSWORD);
			String port = xml.getString(LaunchKey.PORT);

			LOG.info("alias: " + alias);
			LOG.info("IP: " + ip);
			LOG.info("password: " + (null == password ? null : "****"));
			LOG.info("port: " + port);
			if (null == alias)
				return;
			if (null == ip)
				return;
			if (null == password)
				return;
			if (null == port)
				return;

			System.setProperty("d20Pro.alias", alias);
			System.setProperty("d20Pro.IP", ip);
			System.setProperty("d20Pro.port", port);
			System.setProperty("d20Pro.password", password);
			System.setProperty("App", "PC");
			System.setProperty("Autologon", "true");
		} catch (ConfigurationException e) {
			LOG.warn("Failed to parse XML", e);
		}
	}

	public static class LaunchKey {
		public static final String ALIAS = "alias", IP = "IP",
				PASSWORD = "password", PORT = "port";
	}

	/**
	 * Thrown to abort startup without the error dialog; main logs it as a warning.
	 */
	public static class SilentInitException extends InitializationException {

		public SilentInitException(String msg) {
			super(msg);
		}

		public SilentInitException(String msg, Throwable t) {
			super(msg, t);
		}
	}

	/**
	 * @param keyName
	 *        the name of a DLC
	 */
	public static File getDLCKeyFile(String keyName) {
		// The DLC name is lower-cased, so "Pro" maps to key_pro.dat in the licenses directory.
		String key_name = "key_" + keyName.toLowerCase() + ".dat";
		return new File(D20LF.Pth.licenses(), key_name);
	}
	
	public static void doExit(int status) {
		// Error capture is shut down before the JVM exits.
		ErrCaptureStream.shutdownErrorCaptureLogging();
		System.exit(status);
	}
	
	}
