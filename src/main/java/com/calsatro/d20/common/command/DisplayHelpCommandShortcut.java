/*
 * Command named "?" that shows the same help text as "help" through its static displayHelp,
 * ignoring its parameters.
 */
package com.calsatro.d20.common.command;

import com.calsatro.d20.common.AbstractApp;

public class DisplayHelpCommandShortcut implements CommandTemplate {
	private final AbstractApp app;

	public DisplayHelpCommandShortcut(AbstractApp app) {
		this.app = app;
	}
	
	public void execute(String parameters) {
		DisplayHelpCommand.displayHelp(this.app);
	}

	public String getName() {
		return "?";
	}

}
