/*
 * Builds the application's main Swing window and keeps its placement across runs in an XML file.
 * The constructor adds the content, then loads the saved settings through loadConfig and applies
 * them, scaled by the preferred window size. Closing the window does not dispose it: windowClosing
 * saves the current bounds and then passes the exit decision to the optional listener. Load and
 * save failures are logged and never thrown to the caller.
 */
package com.calsatro.d20.common;

import com.calsatro.d20.common.util.XML;
import com.lorbenix.jadvanced.window.UserExitListener;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

final class AbstractAppFrame extends JFrame {
	
	private static final Logger LOG = Logger.getLogger(AbstractAppFrame.class);
	
	private final File configFile;
	
	AbstractAppFrame(String title, JComponent content, final File configFile, final UserExitListener listenerUserExit, float preferredWindowSize) {
		super(title);
		
		this.configFile = configFile;
		
		// The window does not close on its own; the listener added below decides whether the
		// application exits.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter(){
			@Override
            public void windowClosing(WindowEvent we) {
				// Saving happens before attemptExit, so the geometry is written even if the
				// listener ends the process.
				saveConfig();
				if(listenerUserExit!=null)
					listenerUserExit.attemptExit();
			}
		});
		
		getContentPane().add(content);
		
		AbstractAppFrameConfig afc = loadConfig();
		afc.apply(this, preferredWindowSize);
	}
	
	private void saveConfig() {
		// Every Throwable is caught, so a failed save cannot stop windowClosing from reaching the
		// exit listener.
		try{
			LOG.info("Saving configuration");
			AbstractAppFrameConfig afc = new AbstractAppFrameConfig();
			afc.glean(this);
			
			XML.toXML(afc, configFile);
			
		}catch(Throwable t){
			LOG.error("Failed to save config", t);
		}
	}
	
	/**
	 * Returns default settings, with every field unset, when the file is absent or cannot be read,
	 * so the constructor always has a config to apply.
	 */
	private AbstractAppFrameConfig loadConfig() {
		AbstractAppFrameConfig ret;
		
		try{
			if(configFile.isFile()){
				LOG.info("Loading configuration file.");
				ret = (AbstractAppFrameConfig) XML.fromXML(configFile);
			}else{
				LOG.info("No configuration file found.");
				ret = new AbstractAppFrameConfig();
			}
		}catch(Throwable t){
			LOG.error("Failed to load config");
			ret = new AbstractAppFrameConfig();
		}
		
		return ret;
	}
}
