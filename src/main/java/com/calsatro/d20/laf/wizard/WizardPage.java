package com.calsatro.d20.laf.wizard;

import com.lorbenix.common.control.exception.UserVisibleException;

import javax.swing.JComponent;

/**
 * One page of a WizardWRP.
 */
public interface WizardPage {
	/**
	 * The page's content, built once and reused.
	 */
	JComponent peekContent();

	/**
	 * Called each time the page becomes the current one, after its content is shown.
	 */
	void showPage();

	/**
	 * True when Next reads "Finish" on this page.
	 */
	boolean isFinisher();

	/**
	 * @return the page to go to, this page to commit the wizard, or null to stay.
	 */
	WizardPage processNext() throws UserVisibleException;

	/**
	 * @return true to stay on this page instead of going back.
	 */
	boolean processCancel();
}
