/*
 * Handles the "roll" command. The argument text is parsed into Dice on the calling thread, and a
 * valid roll is sent to the server from a blocker task that shows "Rolling ..." over the app
 * blocker view.
 */
package com.calsatro.d20.pc.command;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class PCRollDiceCommand implements CommandTemplate {
	private final PC pc;

	public PCRollDiceCommand(final PC pc) {
		this.pc = pc;
	}

	@Override
	public String getName() {
		return "roll";
	}

	@Override
	public void execute(final String context) {
		// Parsing happens before any task exists. A bad expression shows an error dialog and a log
		// warning and never reaches the server.
		try {
			// The task starts its own thread in its constructor, so creating it is all that is
			// needed.
			new RollDiceTask(new Dice(context));
		} catch (DiceFormatException dfe) {
			D20LF.Dlg.showError(pc.accessFrame(), dfe.getMessage());
			LoggingManager.warn(PCRollDiceCommand.class, "bad dice: " + dfe.getMessage());
		}
	}

	private class RollDiceTask extends BlockerControl {
		private final Dice dice;

		private RollDiceTask(Dice dice) {
			super("RollDiceTask", "Rolling " + dice.toString() + "...", pc.accessAppBlockerView(), false);
			this.dice = dice;
			// The delay is set before startThread so that it applies to this run.
			this.setBlockDelay(750);
			this.startThread();
		}

		@Override
		protected void work() {
			try {
				// A transport failure is only logged, and unlike a parse error it shows no dialog.
				pc.accessStub().rollRequested(dice);
			} catch (TransportException e) {
				LoggingManager.warn(PCRollDiceCommand.class, "Transport failed", e);
			}
		}

	}
}
