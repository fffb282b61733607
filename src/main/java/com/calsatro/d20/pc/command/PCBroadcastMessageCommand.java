/*
 * Replaces the inherited broadcast step so that a player's broadcast line is sent to the server
 * through the PC's stub. A TransportException is logged at level 40000 and is not rethrown, so the
 * caller never sees a transport failure.
 */
package com.calsatro.d20.pc.command;

import com.calsatro.d20.common.command.BroadcastMessageCommand;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class PCBroadcastMessageCommand
		extends BroadcastMessageCommand {

	private final PC _pc;

	public PCBroadcastMessageCommand(PC pc) {
		super(pc);
		_pc = pc;
	}

	@Override
	protected void broadcast(String message) {
		try {
			_pc.accessStub().submitPlayerBroadcastMessage(message);
		} catch (TransportException e) {
			LoggingManager.log(PCBroadcastMessageCommand.class, 40000, "Could not submit broadcast message.", e);
		}
	}
}
