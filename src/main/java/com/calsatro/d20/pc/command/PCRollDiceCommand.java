/*
 * Implements the "roll" command. The command text is parsed into Dice, and a parsed value starts a
 * background RollDiceTask that sends the roll request through the PC's stub. A malformed dice
 * string shows an error dialog on the PC frame, logs a warning and starts no task.
 */
package com.calsatro.d20.pc.command;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class PCRollDiceCommand
		implements CommandTemplate {
	private final PC _pc;

	public PCRollDiceCommand(PC pc) {
		_pc = pc;
	}

	public String getName() {
		return "roll";
	}

	public void execute(String data) {
		try {
			Dice dice = new Dice(data);
			// The task starts its own thread in its constructor, so creating it is enough and no
			// reference is kept.
			new RollDiceTask(dice);
		} catch (DiceFormatException e) {
			D20LF.Dlg.showError(_pc.accessFrame(), e.getMessage());
			LoggingManager.warn(PCRollDiceCommand.class, "bad dice: " + e.getMessage());
		}
	}

	private class RollDiceTask
			extends BlockerControl {

		private final Dice _dice;

		private RollDiceTask(Dice dice) {
			// The task runs against the app blocker view with the dice text in its message, so
			// "2d6" would read "Rolling 2d6..." if that is what Dice.toString() returns.
			super("RollDiceTask",
					"Rolling " + dice.toString() + "...",
					PCRollDiceCommand.this._pc.accessAppBlockerView(),
					false);

			_dice = dice;

			// Set before startThread(), so the value is in place when the thread begins.
			setBlockDelay(750);
			startThread();
		}

		@Override
		protected void work() {
			try {
				PCRollDiceCommand.this._pc.accessStub().rollRequested(_dice);
			} catch (TransportException e) {
				// Transport errors are only logged, so the user gets no dialog here, unlike with a
				// dice parse error.
				LoggingManager.warn(PCRollDiceCommand.class, "Transport failed", e);
			}
		}
	}
}
