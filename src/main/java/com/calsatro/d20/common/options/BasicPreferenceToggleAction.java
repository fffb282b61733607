/*
 * Ties a Swing toggle button to one boolean preference named by key. Each click runs allow and, if
 * it agrees, performAdditional, then stores the new state and saves the preferences. If allow
 * refuses, the click is undone. Subclasses override those two hooks, and wrapInCheck makes the
 * single checkbox for an action, preselected from the stored value.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class BasicPreferenceToggleAction extends AbstractAction {
	private final AbstractApp app;
	private final String key;
	private JCheckBox check;

	protected BasicPreferenceToggleAction(AbstractApp app, String text, String key) {
		super(text);
		this.app = app;
		this.key = key;
		this.check = null;
	}

	public String getKey() {
		return this.key;
	}

	protected void performAdditional(boolean selected) {
		// do optional work
	}

	protected boolean allow(boolean selected, JComponent parent) {
		return true;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		JToggleButton toggle = (JToggleButton) ae.getSource();
		boolean selected = toggle.isSelected();

		if (allow(selected, toggle)) {
			performAdditional(selected);

			this.app.accessPreferences().assignBoolean(this.key, selected);
			this.app.savePreferences();
		} else {
			// Flips the button back so it keeps matching the preference, which was not changed.
			toggle.setSelected( ! selected); // reset
		}
	}

	public JCheckBox wrapInCheck() {
		if (null != this.check) {
			// Only one checkbox per action, so peekCheck keeps returning the one already built.
			throw new UnsupportedOperationException("already wrapped");
		}

		D20PreferencesModel model = this.app.accessPreferences();

		this.check = buildCheckBox(this);
		if (model.accessBoolean(this.key)) {
			this.check.setSelected(true);
		}

		return this.check;
	}

	public static JCheckBox buildCheckBox(AbstractAction basis) {
		return D20LF.Bttn.check(basis);
	}

	public JCheckBox peekCheck() {
		return this.check;
	}
}
