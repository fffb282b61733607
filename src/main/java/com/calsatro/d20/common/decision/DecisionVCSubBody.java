/*
 * Base for a sub-panel that temporarily takes over a decision's body through a CanReplaceBody host
 * and hands it back when done. Its expanded view is built once: a title bar with an optional
 * discard button, the subclass body, and an OK console. Its collapsed view is a white outlined
 * shell whose mimic adapter carries DemandAction, which asks the host to substitute this sub-body.
 * Committing runs commit(), cleanup() and then restores the host body. Discarding runs discard()
 * and cleanup() and restores the body in every case. Registered ChangeListeners are told when a
 * subclass calls notifyChangeListeners.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class DecisionVCSubBody implements BodyReplacer {
	private final DecisionVC vc;
	private final CanReplaceBody body;

	/**
	 * Both are built on demand: content by provideContent, and collapsedHolder by
	 * buildCollapsedView, which must run before updateCollapsedView.
	 */
	private  JComponent content, collapsedHolder;

	public DecisionVCSubBody(DecisionVC vc, CanReplaceBody body) {
		this.vc = vc;
		this.body = body;
		// The adapter has no subject yet; updateCollapsedView later sets it to each rebuilt
		// collapsed component.
		this.mimic = new ButtonMimicAdapter(null, new DemandAction());
	}

	protected final DecisionVC accessDecision() {
		return this.vc;
	}

	/**
	 * Caches the first build, so buildContent runs at most once per instance and later calls
	 * return the same component.
	 */
	public JComponent provideContent() {
		if (null == this.content)
			this.content = buildContent();

		return this.content;
	}

	/**
	 * Returning true leaves the title bar without a discard action.
	 */
	protected boolean suppressDelete() {
		return false;
	}

	/**
	 * With a null title there is no title bar and no discard action, so the sub-console is the
	 * only way out.
	 */
	protected JComponent buildContent() {
		JComponent holder = PanelFactory.newClearPanel();

		String title = defineTitle();
		if (null != title) {
			AbstractAction discardAction = null;
			if (!suppressDelete())
				discardAction = new DiscardAction();

			JComponent title_bar = DecisionVC.buildTitleBar(title, discardAction);
			holder.add(D20PanelFactory.buildContent_NorthWithLine(title_bar), BorderLayout.NORTH);
		}

		holder.add(buildSubBody(), BorderLayout.CENTER);

		JComponent sub_console = buildContent_SubConsole();
		holder.add(sub_console, BorderLayout.SOUTH);

		return holder;
	}

	/**
	 * The default console holds a single OK button bound to commitLogic.
	 */
	protected JComponent buildContent_SubConsole() {
		JComponent console = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
		console.add(LAF.Button.ok(new CommitAction()));

		return D20PanelFactory.buildContent_SouthWithLine(console);
	}

	protected abstract String defineTitle();

	protected abstract JComponent buildSubBody();

	private final  ButtonMimicAdapter mimic;
	private class DemandAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			body.substituteBody(DecisionVCSubBody.this);
		}
	}

	private class DiscardAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			discardLogic();
		}
	}

	public void demand() {
		// Optional Override
	}

	/**
	 * A UserVisibleException is shown as an error and a UserCancelledException is swallowed;
	 * either way the sub-body stays open.
	 */
	public abstract void commit() throws UserVisibleException, UserCancelledException;

	public void discard() {
		// Optional Override
	}

	/**
	 * To free references, for example
	 */
	public void cleanup() {
		// Optional Override
	}

	public class CommitAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			commitLogic();
		}
	}

	/**
	 * The host body is restored only when commit and cleanup both return normally, so any failure
	 * leaves the sub-body in place for the user to correct.
	 */
	protected final void commitLogic() {
		try {
			commit();
			cleanup();
			this.body.restoreBody();
		}
		catch(UserVisibleException unexpected) {
			D20LF.Dlg.showError(this.content,unexpected);
		}
		catch (UserCancelledException | SilentException expected) {
			// User has chosen to abort (silently)
		}
		catch(Throwable unexpected) {
			// Any other throwable is logged and reported with a generic message, and the sub-body
			// stays open.
			String msg="Unexpected exception during commit";
			LoggingManager.severe(CommitAction.class, msg, unexpected);
			D20LF.Dlg.showError(this.content,msg);
		}
	}

	/**
	 * Unlike commit, restoreBody sits in finally, so a failing discard or cleanup is logged but
	 * never keeps the user inside the sub-body.
	 */
	private void discardLogic() {
		try {
			discard();
			cleanup();
		}
		catch(Throwable unexpected) {
			LoggingManager.severe(CommitAction.class, "Unexpected exception in discard()", unexpected);
		}
		finally {
			this.body.restoreBody();
		}
	}

	/**
	 * Each call makes a new shell and replaces collapsedHolder, so updateCollapsedView refreshes
	 * only the most recently built collapsed view.
	 */
	public JComponent buildCollapsedView() {
		JComponent shell = LAF.Area.color(Color.WHITE);
		shell.setBorder(D20LF.Brdr.outline());
		D20LF.handCursor(shell);


		this.collapsedHolder = PanelFactory.newClearPanel();
		shell.add(this.collapsedHolder, BorderLayout.CENTER);

		updateCollapsedView();

		return shell;
	}

	/**
	 * Needs buildCollapsedView to have run first, since collapsedHolder is null until then.
	 * validate and repaint make Swing lay out the newly added child.
	 */
	public final void updateCollapsedView() {
		this.collapsedHolder.removeAll();
		
		// Reconstruct collapsed view
		JComponent temp = accessCollapsedView();
		this.collapsedHolder.add(temp, BorderLayout.CENTER);

		this.mimic.setSubject(temp);

		this.collapsedHolder.validate();
		this.collapsedHolder.repaint();
	}

	protected abstract JComponent accessCollapsedView();

	/**
	 * Lets subclasses wire their own widgets to swap this sub-body into the host.
	 */
	protected ActionListener buildDemandAction() {
		return new DemandAction();
	}
	
	
	
	/**
	 * Null until the first listener is added, and reset to null when the last one is removed.
	 */
	private transient  ArrayList<ChangeListener> changeListeners;
	
	public final void addChangeListener(ChangeListener csiListener){
		if(this.changeListeners == null){
			this.changeListeners  = new ArrayList<ChangeListener>();
		}
		this.changeListeners.add(csiListener);
	}
	
	/**
	 * Removing a listener that was never added throws instead of being ignored, including when
	 * there are no listeners at all.
	 */
	public final void removeChangeListener(ChangeListener csiListener){
		if(this.changeListeners == null){
			throw new IllegalStateException("No listeners to remove");
		}
		boolean wasRemoved = this.changeListeners.remove(csiListener);
		if(!wasRemoved){
			throw new IllegalStateException("No matching listener to remove");
		}
		if(this.changeListeners.isEmpty()){
			this.changeListeners = null;
		}
	}
	
	/**
	 * Iterates over a copy, so a listener may add or remove listeners inside stateChanged without
	 * disturbing the loop.
	 */
	public final void notifyChangeListeners(){
		ChangeEvent event = new ChangeEvent(this);
		if(this.changeListeners != null){
			for(ChangeListener listener : new ArrayList<ChangeListener>(this.changeListeners)){
				listener.stateChanged(event);
			}
		}
	}
}
