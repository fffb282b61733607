/*
 * Implements the "tell" command by sending the player's username joined to the raw command text
 * with '#' through the PC's stub. Transport failures are logged as warnings and are not shown to
 * the user.
 */
package com.calsatro.d20.pc.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class PCSendTellCommand
		implements CommandTemplate {

	private final PC _pc;

	public PCSendTellCommand(PC pc) {
		_pc = pc;
	}

	public void execute(String data) {
		try {
			// For username "u1" and data "u2 hello", the sent string is "u1#u2 hello"; the data is
			// passed on without any checks.
			_pc.accessStub().submitPlayerToPlayerTell(_pc.accessUsername() + "#" + data);
		} catch (TransportException e) {
			LoggingManager.warn(PCSendTellCommand.class, "Could not submit player tell.", e);
		}
	}

	public String getName() {
		return "tell";
	}
}
