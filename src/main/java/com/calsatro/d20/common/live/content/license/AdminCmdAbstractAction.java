package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Generic implementation of AbstractAction designed for {@linkplain BlockerControl} asynchronous execution.
 */
abstract class AdminCmdAbstractAction<SI> extends AbstractAction {
	/**
	 * The name is read from the superclass constructor, so a subclass's defineName runs before
	 * that subclass's own fields are set and must not depend on them.
	 */
	AdminCmdAbstractAction() {
		putValue(NAME, defineName());
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		try {
			// Runs on the event thread before any worker starts. A UserVisibleException here shows
			// its message and no blocker thread is started.
			final SI swingInput = peekSwingInput();

			@SuppressWarnings("serial")
			final class AdminCmdLogic extends BlockerControl {
				private AdminCmdLogic() {
					super(AdminCmdLogic.class, "Please wait...", AdminCmdAbstractAction.this.defineBlocker());
					// The thread starts inside the constructor, so creating the object is enough
					// to begin work().
					startThread();
				}

				@Override
				protected void work() {
					// Exceptions from performLogic stop here and are shown as an error dialog.
					// They never reach the caller.
					try {
						AdminCmdAbstractAction.this.performLogic(swingInput);
					} catch (Exception exc) {
						D20LF.Dlg
								.showError(AdminCmdAbstractAction.this.defineBlocker(), "Unexpected issue performing "
										+ AdminCmdAbstractAction.this.defineName(), exc);
					}
				}
			}

			new AdminCmdLogic();
		} catch (UserVisibleException exc) {
			D20LF.Dlg.showError(defineBlocker(), exc);
		}
	}

	protected abstract String defineName();

	protected abstract BlockerView defineBlocker();

	/**
	 * Override if you need to perform access to any Swing components prior to running. Called on Event thread.
	 * 
	 * @return the Swing Input.
	 * @throws UserVisibleException
	 *             if can't resource Swing input.
	 */
	protected SI peekSwingInput() throws UserVisibleException {
		return null;
	}

	/**
	 * Perform Work here. NOT on Event thread.
	 * 
	 * @param swingInput
	 *            input resource from Swing.
	 */
	protected abstract void performLogic(SI swingInput);
}
