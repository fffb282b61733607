/*
 * Detects whether the JVM runs on Mac OS X and, only there, wires platform application events and
 * remaps Command clipboard shortcuts to Control ones. initialize keeps at most one listener
 * registered through this class. The two nested adapters turn a platform quit request into either
 * disposing a frame or asking the app to exit.
 */
package com.calsatro.d20.common.mac;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Robot;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;

public class MacHandler {

	private MacHandler() {
		//STATIC ONLY
	}

	/**
	 * Matches on the os.name prefix, so any version string starting with "Mac OS X" counts.
	 */
	public static boolean isMac() {
		String osName=System.getProperty("os.name");
		LoggingManager.debug(MacHandler.class, "os.name="+osName);
		return osName.startsWith("Mac OS X");
	}

	private static ApplicationListener appListener=null;

	public static void initialize(ApplicationListener listener) {
		if(!isMac()) {
			LoggingManager.info(MacHandler.class, "OS is not Mac OS X");
			return;
		}

		LoggingManager.info(MacHandler.class, "OS is Mac OS X, establishing application listener: "+listener);

		Application application = Application.getApplication();
		// Removes the listener from an earlier call first, so repeated calls replace listeners
		// rather than stack them.
		if(null!=appListener) application.removeApplicationListener(appListener);
		appListener=listener;

		application.addApplicationListener( listener );
	}

	/**
	 * Synthesizes Control plus keyToSend only when the pressed key equals it. Returns false for
	 * any other key, or when the Robot cannot be created or driven.
	 */
	private static boolean sendCtrlShortcut(final int keyPressed, final int keyToSend) {
		if(keyPressed==keyToSend) try {
			Robot robot = new Robot();
			robot.keyPress(KeyEvent.VK_CONTROL);
			robot.keyPress(keyToSend);
			robot.keyRelease(keyToSend);
			robot.keyRelease(KeyEvent.VK_CONTROL);
			return true;
		}catch(Exception exception) {
			LoggingManager.warn(MacHandler.class, "Failed to use Robot", exception);
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * On Mac with Command held, a C, X or V press is replayed as Control with the same key; true
	 * tells the caller a shortcut was sent.
	 */
	public static boolean redirectClipboardKeys(final KeyEvent e) {
		if(isMac())
			if(e.isMetaDown()) {
				if(MacHandler.sendCtrlShortcut(e.getKeyCode(), KeyEvent.VK_C)) return true;
				if(MacHandler.sendCtrlShortcut(e.getKeyCode(), KeyEvent.VK_X)) return true;
				if(MacHandler.sendCtrlShortcut(e.getKeyCode(), KeyEvent.VK_V)) return true;
			}
		return false;
	}

	public static class LiveAppAdapter extends ApplicationAdapter {
		private final JFrame frame;

		public LiveAppAdapter(final JFrame frame_) {
			this.frame=frame_;
		}

		@Override
		public void handleQuit(ApplicationEvent e) {
			LoggingManager.info(LiveAppAdapter.class, "Quit!");
			frame.dispose();
		}
	}

	public static class MainAppAdapter extends ApplicationAdapter {

		private final AbstractApp app;

		public MainAppAdapter(final AbstractApp app) {
			this.app = app;
		}

		@Override
		public void handleQuit(ApplicationEvent e) {
			LoggingManager.info(MainAppAdapter.class, "Quit!");
			app.attemptExit();
		}
	}
}
