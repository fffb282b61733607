/*
 * Base for the "ooc" command. Subclasses supply broadcast, and execute forwards the parameters to
 * it unless they begin with the command prefix.
 */
package com.calsatro.d20.common.command;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;

public abstract class BroadcastMessageCommand implements CommandTemplate {

	private static final String commandName = "ooc";

	private final AbstractApp app;

	public BroadcastMessageCommand(AbstractApp app) {
		this.app = app;
	}

	public final String getName() {
		return commandName;
	}

	protected abstract void broadcast(String message);

	public final void execute(String parameters) {
		// Null parameters go to broadcast. "/ooc /foo" arrives as "/foo", which is logged as an
		// unrecognized command with a beep.
		if(null!=parameters && parameters.startsWith(CommandCluster.COMMAND_PREFIX)) {
			this.app.accessGameLog().addEntry(GameLogTokenFactory.buildErrorMessage("Unrecognized command: "+parameters));
			D20Sound.beep();
		} else {
			broadcast(parameters);
		}
	}
}
