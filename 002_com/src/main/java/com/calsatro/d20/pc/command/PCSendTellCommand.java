/*
 * Handles the "tell" command by sending the raw argument to the server, prefixed with the sender's
 * username and a "#" separator.
 */
package com.calsatro.d20.pc.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class PCSendTellCommand implements CommandTemplate {
	private final PC pc;

	public PCSendTellCommand(final PC pc) {
		this.pc = pc;
	}

	@Override
	public void execute(final String context) {
		try {
			// For username u1 and argument "x hello", the payload is "u1#x hello". The argument is
			// neither split nor checked here.
			pc.accessStub().submitPlayerToPlayerTell(pc.accessUsername() + "#" + context);
		} catch (TransportException e) {
			LoggingManager.warn(PCSendTellCommand.class, "Could not submit player tell.", e);
		}
	}

	@Override
	public String getName() {
		return "tell";
	}
}
