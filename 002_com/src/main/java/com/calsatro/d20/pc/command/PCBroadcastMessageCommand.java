/*
 * Sends a player broadcast message through the PC's server stub, supplying only the transport step
 * that BroadcastMessageCommand calls.
 */
package com.calsatro.d20.pc.command;

import com.calsatro.d20.common.command.BroadcastMessageCommand;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class PCBroadcastMessageCommand extends BroadcastMessageCommand {
	private final PC pc;

	public PCBroadcastMessageCommand(final PC pc) {
		super(pc);
		this.pc = pc;
	}

	@Override
	protected void broadcast(String message) {
		// A transport failure is only logged, so the message is dropped without any notice to the
		// player.
		try {
			pc.accessStub().submitPlayerBroadcastMessage(message);
		} catch (TransportException e) {
			LoggingManager.log(PCSendTellCommand.class, 40000, "Could not submit broadcast message.", e);
		}
	}
}
