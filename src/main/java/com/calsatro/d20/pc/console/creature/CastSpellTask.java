/*
 * A background task that sends a spell cast to the server while "Waiting for GM..." is shown in
 * the game blocker view. The constructor starts the thread itself, so creating the object is what
 * submits the cast. A transport failure is logged and also reported in an error dialog that asks
 * the player to try again.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class CastSpellTask
		extends BlockerControl {

	private final PC _pc;
	private final SpellBeingCast _cast;

	public CastSpellTask(PC pc, SpellBeingCast cast) {
		super("CastSpellTask", "Waiting for GM...", pc.accessGameBlockerView(), false);

		_pc = pc;
		_cast = cast;

		startThread();
	}

	@Override
	protected void work() {
		try {
			// The decision ID is cleared on the cast object before that same object is passed to
			// spellRequested.
			_cast.removeDecisionID();

			_pc.accessStub().spellRequested(_cast);
		} catch (TransportException e) {
			LoggingManager.warn(CastSpellTask.class, "Failed during spellRequested", e);
			D20LF.Dlg.showError(_pc.accessFrame(), "Failed to communicate spell.  Please try again");
		}
	}
}
