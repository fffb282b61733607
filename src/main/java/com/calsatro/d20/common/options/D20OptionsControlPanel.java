package com.calsatro.d20.common.options;

/**
 * Drives the combat commands (Done, Charge, Ready, Delay) of an app's main view.
 */
public abstract class D20OptionsControlPanel {

	/**
	 * Hands the app's combat command buttons their actions.
	 */
	public abstract void intializeCombatCommands();

	/**
	 * The tooltip of a combat command, by its name.
	 */
	protected String resolveTooltip(String commandName) {
		switch (commandName) {
		case "Done":
			return "End the current creature's turn and pass initiative to the next";
		case "Charge":
			return "The current creature charges and ends its turn";
		case "Ready":
			return "The current creature readies an action and leaves the initiative order until it acts";
		case "Delay":
			return "The current creature delays its turn and leaves the initiative order until it acts";
		default:
			return commandName;
		}
	}
}
