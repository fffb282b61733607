/*
 * Holds a yes or no answer for a move and hands it to a thread synchronised on the shared bridge.
 * Commit records allow and discard records refuse, then each calls notify on the bridge, which
 * wakes one thread waiting on its monitor.
 */
package com.calsatro.d20.dm.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.dm.transport.BridgeFromPC;
import com.lorbenix.common.control.exception.UserVisibleException;

import javax.swing.JComponent;

public class DecisionVC_ConfirmMove extends DecisionVC {

	private BridgeFromPC bridge;

	public DecisionVC_ConfirmMove(BridgeFromPC bridge) {
		super("Confirm Move");
		this.bridge = bridge;
	}

	@Override
	protected JComponent buildContent_Body() {
		return D20LF.Pnl.Decision.expanderSmall(D20LF.L.labelDecision("Allow this move?"));
	}

	@Override
	public void commit() throws UserVisibleException {
		// Set before notifying so that the woken thread reads the settled answer through
		// isMoveAllowed.
		this.moveAllowed = true;

		synchronized (this.bridge) {
			this.bridge.notify();
		}
	}

	@Override
	public void discard() {
		this.moveAllowed = false;

		synchronized (this.bridge) {
			this.bridge.notify();
		}
	}

	private boolean moveAllowed;

	public boolean isMoveAllowed() {
		return this.moveAllowed;
	}

	@Override
	public void cleanup() {
		this.bridge = null;
	}
}
