/*
 * Base for admin management panels whose only content is an animated "Loading..." blocker. Admin
 * commands go through the AdminTransport taken from the wrapper's stub; each invoke method refuses
 * to run on the Swing event thread and logs the command and its response. AdminCmdLogic subclasses
 * put their logic in performLogic, which runs through a BlockerControl on the same blocker, and
 * any Exception it throws is shown in a dialog.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.calsatro.d20server.communications.transport.AdminTransport;
import com.calsatro.lf.SwingSafe;

import java.awt.BorderLayout;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public abstract class TransportAwareManageArea extends AbstractManageArea {

	public abstract class AdminCmdLogic extends BlockerControl {

		@SuppressWarnings("rawtypes")
		protected AdminCmdLogic() {
			super(AdminCmdLogic.class, "Please wait...", _blocker);
			// A block delay of 0 leaves no wait before the blocker engages.
			setBlockDelay(0);
			startThread();
		}

		@Override
		protected final void work() {
			try {
				// Only Exception is caught here; Errors pass through.
				performLogic();
			} catch (Exception e) {
				D20LF.Dlg.showError(_blocker, "Unexpected issue performing " + getClass().getSimpleName(), e);
			}
		}

		protected abstract void performLogic();
	}

	protected final AdminManagerWRP _wrp;

	public TransportAwareManageArea(AdminManagerWRP wrap) {
		_wrp = wrap;

		_blocker = D20LF.Spcl.blocker(LAF.Label.common("Loading..."));
		_blocker.setAnimated(true);

		setLayout(new BorderLayout());
		add(_blocker);
	}

	private static final Logger LOG = Logger.getLogger(TransportAwareManageArea.class);

	/**
	 * Requires the wrapper's stub to be an AdminTransport; any other stub fails the cast with
	 * ClassCastException.
	 */
	protected final AdminTransport peekTransport() {
		return (AdminTransport) _wrp.peekStub();
	}

	public CmdResponse invokeAdminCommand(String command) {
		// Throws when called on the event thread, so callers such as AdminCmdLogic.performLogic
		// must run elsewhere.
		SwingSafe.throwIfEventThread();
		LOG.debug("Invoking: " + command);
		CmdResponse rsp = peekTransport().invokeAdminCommand(command);
		LOG.debug("Response: " + rsp);
		return rsp;
	}

	public CmdResponse invokeAdminCommandCont(String command, CmdContinuation cmdCont) {
		SwingSafe.throwIfEventThread();
		LOG.debug("Invoking: " + command);
		CmdResponse rsp = peekTransport().invokeAdminCommandCont(command, cmdCont);
		LOG.debug("Response: " + rsp);
		return rsp;
	}

	/**
	 * Runs the command, answers its continuation with "1" and sends "1" with that continuation;
	 * the first response must carry a continuation, or reading it fails.
	 */
	public CmdResponse invokeAdminCommandAutoCommit(String command) {
		SwingSafe.throwIfEventThread();
		CmdResponse response = invokeAdminCommand(command);
		CmdContinuation cont = response.getContinuation();
		final String commit = "1";

		cont.setResponse(commit);

		return invokeAdminCommandCont(commit, cont);
	}

	/**
	 * Set once in the constructor and shared by AdminCmdLogic, which blocks on it and reports
	 * errors over it.
	 */
	protected final BlockerView _blocker;

	public BlockerView peekBlocker() {
		return _blocker;
	}

}
