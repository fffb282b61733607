package com.calsatro.d20.common.command;

/**
 * A game-log command such as /roll or /tell, registered under its name.
 */
public interface CommandTemplate {

	String getName();

	/**
	 * @param parameters the text after the command name, or null when there is none.
	 */
	void execute(String parameters);
}
