/*
 * Base for a temporary sub-screen shown inside a DivingContextPanelMVC, which attaches itself as
 * parent before building the content. Subclasses build the content and may add a standard
 * OK/Cancel console. Each of those buttons runs an overridable hook and then exits the context. If
 * the hook or exit throws a SilentException or UserVisibleException, the context stays open, and a
 * UserVisibleException is also shown as an error. Double-click and press-and-hold helpers go
 * through the same OK path by clicking the stored OK button.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.Timer;

public abstract class DiveInContext {

	private DivingContextPanelMVC parent;

	/**
	 * The component that gets focus right after the context is shown; it may stay null.
	 */
	private JComponent focusMonger = null;

	protected final void assignFocusMonger(JComponent focusMonger) {
		this.focusMonger = focusMonger;
	}

	protected final void triggerFocusMonger() {
		if (null != this.focusMonger)
			this.focusMonger.requestFocus();
	}

	protected final void attachParent(DivingContextPanelMVC parent) {
		this.parent = parent;
	}

	protected final DivingContextPanelMVC accessParent() {
		return this.parent;
	}

	protected abstract JComponent buildContent();

	/**
	 * Works only after attachParent, which diveIntoContext calls before building the content.
	 */
	protected final void exitContext() throws UserVisibleException {
		this.parent.exitContext();
	}

	// Console

	protected JComponent buildConsole(JComponent[] widgets) {
		JComponent console = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		for (int i = 0; i < widgets.length; i++)
			console.add(widgets[i]);

		return console;
	}

	protected JComponent buildConsole(Action[] actions) {
		JComponent[] widgets = new JComponent[actions.length];
		for (int i = 0; i < actions.length; i++)
			widgets[i] = LAF.Button.common(actions[i]);

		return buildConsole(widgets);
	}

	// OK / Cancel

	private JButton okButton;

	/**
	 * Stores the OK button for forcePressOK. Without this call, the double-click and hold helpers
	 * only log an error.
	 */
	protected JComponent buildStandardConsole() {
		this.okButton = LAF.Button.ok();
		this.okButton.addActionListener(new DefaultOKAction());

		JButton cancel = LAF.Button.cancel();
		cancel.addActionListener(new DefaultCancelAction());

		return buildConsole(new JComponent[] { this.okButton, cancel });
	}

	private class DefaultCancelAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				recognizePressedCancel();
				// Reached only if the hook returned normally, so a hook can stop the exit by
				// throwing.
				exitContext();
			} catch (SilentException silent) {
			} catch (UserVisibleException visible) {
				D20LF.Dlg.showError(DiveInContext.this.parent.getView(), visible.getMessage());
			}
		}
	}

	private class DefaultOKAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				recognizePressedOK();
				exitContext();
			} catch (SilentException silent) {
			} catch (UserVisibleException visible) {
				D20LF.Dlg.showError(DiveInContext.this.parent.getView(), visible.getMessage());
			}
		}
	}

	protected void recognizePressedOK() throws UserVisibleException {
		// Optional Override
	}

	protected void recognizePressedCancel() throws UserVisibleException {
		// Optional Override
	}

	// Double Clicker

	protected void pressOKWhenDoubleClicked(JComponent wicket) {
		wicket.addMouseListener(new DoubleClicker());
	}

	private class DoubleClicker extends EliteMouseAdapter {
		@Override
		protected void leftClicked(MouseEvent e){
			// Only a click count of exactly 2 presses OK, so a third click in the same sequence
			// does not press it again.
			if (e.getClickCount() == 2)
				forcePressOK();
		}
	}

	/**
	 * doClick runs the button's listeners, so DefaultOKAction runs just as it does for a real
	 * press.
	 */
	protected final void forcePressOK() {
		if (null != this.okButton)
			this.okButton.doClick();
		else
			LoggingManager.severe(DiveInContext.class, "attempting to press nonexistent OK button");
	}

	// Left Holder

	protected void pressOKWhenLeftHeld(JComponent knob) {
		// Default hold time is 2000 ms.
		pressOKWhenLeftHeld(knob, 2000);
	}

	protected void pressOKWhenLeftHeld(JComponent knob, int delay) {
		knob.addMouseListener(new HolderClicker(delay));
	}

	private  class HolderClicker extends EliteMouseAdapter implements ActionListener {
		private final Timer timer;

		private HolderClicker(int duration) {
			// A one-shot timer: holding the left button for the full duration presses OK once.
			// Releasing earlier stops the timer, and pressing again restarts the countdown from
			// zero.
			this.timer = new Timer(duration, this);
			this.timer.setRepeats(false);
		}

		public final void actionPerformed(ActionEvent e) {
			forcePressOK();
		}

		@Override
		protected void leftPressed(MouseEvent e){
			this.timer.restart();
		}

		@Override
		protected void leftReleased(MouseEvent e){
			this.timer.stop();
		}
	}
}
