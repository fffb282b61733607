/*
 * Base for one pending decision shown in the queue: a title bar with a discard button, a
 * subclass-built body and a console with a commit button. Commit runs commit then cleanup and,
 * only on success, tells listeners "commit"; discard runs discard then cleanup and always tells
 * listeners "discard", which lets the queue remove the view. The body can be swapped for a
 * sub-body, with both buttons disabled until restoreBody puts the original back. An ID of NO_ID
 * means none is assigned yet; the queue uses IDs to order decisions.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.mvc.AbstractMVC;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class DecisionVC extends AbstractMVC implements CanReplaceBody {

	public static final long NO_ID = 0;
	private long id;

	private final String title;

	private JButton commitButton;
	private JButton discardButton;


	public DecisionVC(String title) {
		this.title = title;
		id = NO_ID;
	}

	public final void assignID(long id) {
		this.id = id;
	}

	public final long accessID() {
		return this.id;
	}

	public final boolean hasID() {
		return this.id != NO_ID;
	}

	public final String accessTitle() {
		return this.title;
	}

	@Override
	protected final JComponent buildContent_Initial() {
		return new DecisionVCView(this, buildContent_TitleBar(), buildContent_Console());
	}

	public static JComponent buildTitleBar(String title, Action discard) {
		JLabel miniLabel = D20LF.L.labelCommon(title, SwingConstants.LEFT, 16);
		D20LF.F.goItalic(miniLabel);
		miniLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

		JPanel titleBar = PanelFactory.newClearPanel();

		titleBar.add(miniLabel, BorderLayout.CENTER);

		if (null != discard) {
			titleBar.add(LAF.Button.miniXInWrapper(discard), BorderLayout.EAST);
		}
		return titleBar;
	}

	protected JComponent buildContent_TitleBar() {
		JComponent titleBar = buildTitleBar(this.title, new DiscardAction());

		// Keeps the discard button found inside the title bar so it can be disabled during body
		// substitution; setEnabledDiscardButton tolerates a null here.
		this.discardButton = (JButton) PanelFactory.fetchFromWithin(titleBar, JButton.class);

		return titleBar;
	}

	protected JPanel buildContent_ConsoleEmpty() {
		return PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
	}

	protected JComponent buildContent_Console() {
		this.commitButton = buildCommitButton(new CommitAction());

		JPanel console = buildContent_ConsoleEmpty();
		console.add(this.commitButton);

		return console;
	}

	protected JButton buildCommitButton(Action commitAction) {
		return LAF.Button.ok(commitAction);
	}

	protected void setEnabledCommitButton(boolean enabled) {
		// Null until buildContent_Console runs, or if an override never builds it.
		if (null != this.commitButton)
			this.commitButton.setEnabled(enabled);
	}

	protected void setEnabledDiscardButton(boolean enabled) {
		if (null != this.discardButton)
			this.discardButton.setEnabled(enabled);
	}

	protected boolean showDiscardButton() {
		return true;
	}

	protected void recognizeTitlePressed() {
	}

	public void initialize() throws UserVisibleException {
	}

	/**
	 * The original body is kept so restoreBody can put it back after a substitution.
	 */
	private JComponent body;
	private JComponent bodyWrapper;

	protected final JComponent buildContent_BodyWrapper() {
		this.body = buildContent_Body();
		this.bodyWrapper = PanelFactory.newClearPanel();
		this.bodyWrapper.add(this.body);
		return bodyWrapper;
	}

	private void replaceBodyContent(JComponent newBody) {
		// The new body takes the wrapper's current width before the swap, and the wrapper is
		// forcibly revalidated and repainted so the change shows at once.
		PanelFactory.fixWidth(newBody, this.bodyWrapper.getWidth());
		this.bodyWrapper.removeAll();
		this.bodyWrapper.add(newBody, BorderLayout.CENTER);
		MGWinUtil.forceValidate(this.bodyWrapper);
		this.bodyWrapper.repaint();
	}

	@Override
	public final void substituteBody(BodyReplacer replacementStrategy) {
		JComponent newBody = replacementStrategy.provideContent();
		replaceBodyContent(newBody);


		((DecisionVCSubBody) replacementStrategy).demand();

		// Both buttons stay disabled while a sub-body is shown, so the user cannot commit or
		// discard from them until restoreBody.
		setEnabledCommitButton(false);
		setEnabledDiscardButton(false);
	}

	@Override
	public final void restoreBody() {
		replaceBodyContent(this.body);

		setEnabledCommitButton(true);
		setEnabledDiscardButton(true);
	}

	protected abstract JComponent buildContent_Body();

	public final JComponent demand() {
		return buildContent_Initial();
	}

	public abstract void commit() throws UserVisibleException, UserCancelledException;

	public void discard() {
	}

	public abstract void cleanup();

	public final void doClick_Commit() {
		doCommit();
	}

	public final void doClick_Discard() {
		doDiscard();
	}

	private void doCommit() {
		try {
			commit();
			cleanup();

			// Reached only if commit and cleanup both return normally; otherwise the queue is not
			// told and the decision stays in it.
			notifyActionListeners(new ActionEvent(DecisionVC.this, 0, "commit"));

		} catch (UserVisibleException ivx) {
			// Errors meant for the user become a dialog; cancellations and silent exceptions end
			// quietly; anything else is logged and reported with a generic message.
			D20LF.Dlg.showError(getView(), ivx);
		} catch (UserCancelledException silent) {
			// do nothing
		} catch (SilentException silent) {
			// do nothing
		} catch (Throwable x) {
			String msg = "Unexpected exception during commit";
			LoggingManager.severe(DecisionVC.CommitAction.class, msg, x);
			D20LF.Dlg.showError(getView(), msg);
		}
	}

	private void doDiscard() {
		try {
			discard();
			cleanup();
		} catch (Throwable x) {
			LoggingManager.severe(DecisionVC.CommitAction.class, "Unexpected exception in discard()", x);
		} finally {
			// Fired in finally so listeners remove the decision even if discard or cleanup throws.
			notifyActionListeners(new ActionEvent(this, 0, "discard"));
		}
	}

	private class DiscardAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			DecisionVC.this.doDiscard();
		}
	}

	public class CommitAction extends AbstractAction {
		private CommitAction() {
			// Takes its label from commitActionName, so subclasses can rename the commit button.
			super(commitActionName());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DecisionVC.this.doCommit();
		}
	}

	protected String commitActionName() {
		return "Commit";
	}

	protected JComponent declareInitialFocus() {
		return null;
	}

	private class TitlePressedAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			recognizeTitlePressed();
		}
	}

	/**
	 * The queue calls this on the incoming decision for each queued decision of lower ID;
	 * returning true gets that queued one removed and cleaned up.
	 */
	public boolean wantsToReplace(DecisionVC incomingDecision) {
		return false;
	}

	/**
	 * Each call returns a new listener that commits on any action event.
	 */
	public final ActionListener useAsActionListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doClick_Commit();
			}
		};
	}

	public abstract class SelectionGopher implements ListSelectionListener {

		protected SelectionGopher() {
		}

		@Override
		public final void valueChanged(ListSelectionEvent e) {
			// Commits once the selection has settled and is valid, skipping the intermediate
			// events of a drag.
			if (!e.getValueIsAdjusting() && isSelectionValid())
				doClick_Commit();
		}

		protected abstract boolean isSelectionValid();
	}

	public JComponent provideContent() {
		return null;
	}

	public DecisionVC provideDecision() {
		return this;
	}
}
