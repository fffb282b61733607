/*
 * Keeps the open decisions as a left-to-right row of views inside a sliding panel, ordered by
 * ascending decision ID. demandDecision initializes a decision, builds its view, gives it the next
 * free ID if it has none, listens for its end and places the view on the Swing thread; placing
 * also opens the decision gump and focuses the decision. When a decision commits or is discarded,
 * its view is removed, and the gump is dismissed once the row is empty.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.MouseAutoScroller;
import com.calsatro.lf.panel.SlidingPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.mvc.AbstractMVC;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class DecisionQueueVC extends AbstractMVC {

	/**
	 * Starts at 1, above DecisionVC.NO_ID, and grows by one for each decision that arrives without
	 * an ID.
	 */
	private long nextID;

	private SlidingPanel scrollPanel;
	private JComponent decisionsCont;

	private AbstractApp app = null;

	public DecisionQueueVC(AbstractApp app) {
		this.decisionsCont = MouseAutoScroller.passThru(new FlowLayout(FlowLayout.LEFT, 2, 2));
		this.app = app;
		this.nextID = 1;
	}

	@Override
	protected JComponent buildContent_Initial() {
		scrollPanel = D20LF.Pnl.adjustable(this.decisionsCont);
		scrollPanel.addComponentListener(new ResizeMonitor());
		return MouseAutoScroller.passThru(scrollPanel);
	}

	public synchronized void demandDecision(DecisionVC vc) throws UserVisibleException {
		// initialize runs outside the try, so its UserVisibleException reaches the caller as is;
		// later failures are logged and rewrapped.
		vc.initialize();

		try {

			final DecisionVCView view = (DecisionVCView) vc.buildView();

			if (!vc.hasID())
				vc.assignID(this.nextID++);

			vc.addActionListener(new DecisionTerminal());

			Runnable runnable = new SafeRunnable("demandDecision") {
				@Override
				protected void safeRun() {
					placeView(view);
				}
			};
			D20LF.swingSafe(runnable, false);

		} catch (Exception x) {
			String msg = "Failed to demand decision: " + vc;
			LoggingManager.severe(DecisionQueueVC.class, msg, x);
			throw new UserVisibleException("Unexpected exception: " + x.getMessage());
		}
	}

	private void placeView(final DecisionVCView view) {
		DecisionVC vc = view.accessDecision();

		long incomingID = view.accessDecision().accessID();
		boolean wasPlaced = false;
		DecisionVC replacedDecision = null;

		Component[] arrayActive = this.decisionsCont.getComponents();
		for (int i = 0; i < arrayActive.length; i++) {
			// Every child of decisionsCont must be a DecisionVCView, or this cast fails.
			DecisionVCView existingView = (DecisionVCView) arrayActive[i];
			DecisionVC existingVC = existingView.accessDecision();

			// Inserts before the first queued decision whose ID is equal or higher: with IDs 3, 5
			// and 8 queued, ID 6 goes to index 2. A queued decision of lower ID is replaced
			// instead when the incoming one wantsToReplace it.
			if (incomingID <= existingVC.accessID()) {
				this.decisionsCont.add(view, i);
				wasPlaced = true;
				break;
			} else if (vc.wantsToReplace(existingVC)) {
				replacedDecision = existingVC;
				this.decisionsCont.remove(existingVC.getView());
				this.decisionsCont.add(view, i);
				wasPlaced = true;
				break;
			}
		}

		if (null != replacedDecision) {
			// The replaced decision is cleaned up but goes through no commit or discard, and no
			// listener is notified here.
			replacedDecision.cleanup();
		}

		if (!wasPlaced) {
			this.decisionsCont.add(view);
		}

		demandDecisionGump();

		this.scrollPanel.validate();

		{
			this.app.accessMainView().validate();
			this.app.accessMainView().repaint();
		}

		JComponent dvices = view.accessDecision().declareInitialFocus();
		if (null != dvices)
			dvices.requestFocus();

	}

	private void demandDecisionGump() {
		AbstractApp app = this.app;
		app.accessTabletop().demandGump(app.accessMenu().accessDecisionGump());
	}

	private void dismissDecisionGump() {
		this.app.accessMenu().accessDecisionGump().accessFrame().selfDestruct();
	}

	private class ResizeMonitor extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent e) {
			// The scroll step is a twelfth of the panel width, for example 50 pixels for a
			// 600-pixel panel.
			DecisionQueueVC.this.scrollPanel.setDeltaX(DecisionQueueVC.this.scrollPanel.getSize().width / 12);
		}
	}

	private class DecisionTerminal implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {

			// The source is the DecisionVC itself, since doCommit and doDiscard fire their events
			// with it as source.
			DecisionVC vc = (DecisionVC) e.getSource();

			DecisionQueueVC.this.decisionsCont.remove(vc.getView());
			if (DecisionQueueVC.this.decisionsCont.getComponentCount() == 0) {
				dismissDecisionGump();
			} else {
				DecisionQueueVC.this.getView().validate();
			}

			{
				DecisionQueueVC.this.app.accessMainView().validate();
				DecisionQueueVC.this.app.accessMainView().repaint();
			}

			// Deferred so the main view takes focus after the current event finishes.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					DecisionQueueVC.this.app.accessMainView().requestFocus();
				}
			});
		}
	}
}
