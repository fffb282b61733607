/*
 * Shows a creature's base attack bonus, and lets a checkbox turn it into a stored override. With
 * no override, refresh shows the bonus the creature's classes work out for the app. With an
 * override, it shows the stored value. The field has no document listener, so text reaches the
 * template only through commit. Toggling the box commits and then refreshes, which makes the value
 * currently shown the new override, or clears it.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class Content_OverrideBAB extends AbstractCreatureContent {
	private final AbstractApp _app;
	private final JTextField _babField;
	private final JCheckBox _overrideCheck;


	public Content_OverrideBAB(AbstractApp app, CreatureTemplate template, boolean editable) {
		super(template, editable);
		_app = app;

		_overrideCheck = D20LF.Bttn.check(new TogglePadlockAction());
		// The checkbox's enabled state records editability, and refresh reads it later to decide
		// whether the field may be edited.
		_overrideCheck.setEnabled(editable);
		_babField = D20LF.T.fieldAnyInt("0", 14);
		_babField.setColumns(2);
		_babField.setToolTipText("Base Attack Bonus");
		_babField.setEditable(editable);

		Content_OverridePanel overridePanel = new Content_OverridePanel("BAB", _overrideCheck, _babField);

		setLayout(new BorderLayout());
		add(overridePanel, BorderLayout.CENTER);
		refresh();
	}


	public void commit(CreatureTemplate out) {
		// Checked means the trimmed text becomes the override, and unparsable text leaves the
		// stored override unchanged. Unchecked clears it with null.
		if (_overrideCheck.isSelected()) {
			try {
				out.setOverrideBAB(new Integer(_babField.getText().trim()));
			} catch (NumberFormatException nfe) {
			}
		} else {
			out.setOverrideBAB(null);
		}
	}


	public void refresh() {
		CreatureTemplate template = accessCreature();
		boolean isOverride = template.hasOverrideBAB();
		_overrideCheck.setSelected(isOverride);
		// The field can be edited only while an override is set and the content is editable.
		if (_overrideCheck.isEnabled()) _babField.setEditable(isOverride);

		if (isOverride)
			_babField.setText(template.getOverrideBAB().toString());
		else {
			// With no override, the field shows the computed value, so checking the box keeps that
			// number; for example, a shown 5 becomes an override of 5.
			int calculatedBAB = template.getClasses().resolveBAB(_app, template);

			_babField.setText(Integer.toString(calculatedBAB));
		}
	}


	private class TogglePadlockAction extends AbstractAction {
		private TogglePadlockAction() {
			putValue(SHORT_DESCRIPTION, "Toggles BAB override");
		}


		public void actionPerformed(ActionEvent e) {
			// Commit and refresh follow the new check state: clearing the override brings back the
			// computed bonus, and setting it enables the field.
			CreatureTemplate out = accessCreature();
			commit(out);
			refresh();
		}
	}
}
