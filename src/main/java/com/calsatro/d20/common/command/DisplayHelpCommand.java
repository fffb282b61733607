/*
 * Command "help", which reads res/cmdHelp.dat relative to the working directory and posts its
 * contents as one info entry in the game log, or a fixed apology when the read fails.
 */
package com.calsatro.d20.common.command;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;

public class DisplayHelpCommand implements CommandTemplate {
	private final AbstractApp app;

	public DisplayHelpCommand(AbstractApp app) {
		this.app = app;
	}
	
	/**
	 * Static, so the "?" shortcut shows the same text without needing a help command instance.
	 */
	public static void displayHelp(AbstractApp app){
		byte[] help = null;
		try {
			// On IOException, help stays null and the apology text is used.
			help = FileLibrary.getBytesFromSmallFile(new File("res/cmdHelp.dat"));
		} catch (IOException e) {
			LoggingManager.warn(DisplayHelpCommandShortcut.class, "Failed to load help file", e);
		}

		String theHelp;
		if (null == help)
			theHelp = "Sorry the help file is missing.";
		else
			theHelp = new String(help);

		app.accessGameLog().addEntry(GameLogTokenFactory.buildInfoMessage(theHelp));
	}
	
	public void execute(String parameters) {
		displayHelp(this.app);
	}

	public String getName() {
		return "help";
	}

}
