/*
 * Submits a spell cast to the server on a background thread while a "Waiting for GM..." blocker
 * covers the game view. The thread starts as soon as the task is constructed.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class CastSpellTask extends BlockerControl {
	private final PC pc;

	private final SpellBeingCast cast;

	public CastSpellTask(PC pc, SpellBeingCast cast) {
		super("CastSpellTask", "Waiting for GM...", pc.accessGameBlockerView(), false);
		this.pc = pc;
		this.cast = cast;
		this.startThread();
	}

	@Override
	protected void work() {
		try {
			// The decision ID is cleared on the caller's SpellBeingCast object before sending, so
			// the request goes out without one.
			cast.removeDecisionID();
			pc.accessStub().spellRequested(cast);
		} catch (TransportException e) {
			LoggingManager.warn(CastSpellTask.class, "Failed during spellRequested", e);
			// On transport failure the error is logged and a retry dialog is shown from the worker
			// thread.
			D20LF.Dlg.showError(pc.accessFrame(), "Failed to communicate spell.  Please try again");
		}
	}

}
