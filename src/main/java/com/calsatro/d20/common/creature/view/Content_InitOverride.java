/*
 * Shows a checkbox and an integer field for overriding a creature's initiative modifier, and keeps
 * them in step with the accessed creature template. refresh reads the template's override into the
 * widgets, and commit writes back the value worked out by resolveInitOverride. Each edit to the
 * field's document, and each uncheck of the box, goes through
 * notifyCreatureContentChangedListener. That method commits into the accessed creature first, so
 * listeners see the new value. The field is enabled only while the box is checked.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class Content_InitOverride extends AbstractCreatureContent {

	private final JCheckBox _overrideCheck;
	private final JTextField _initField;


	public Content_InitOverride(CreatureTemplate template, boolean editable) {
		super(template, editable);

		// The checkbox's action is ToggleInitOverride, which reacts to the user flipping the box.
		_overrideCheck = D20LF.Bttn.check(new ToggleInitOverride());
		_initField = D20LF.T.fieldAnyInt("0", 14);
		_initField.setColumns(2);
		_initField.setToolTipText("Set Initiative Modifer or leave blank for Dex based value");
		// The Notifier is attached to the document, so typed text reaches the template without an
		// explicit commit.
		_initField.getDocument().addDocumentListener(new Notifier());


		Content_OverridePanel overridePanel = new Content_OverridePanel("Init", _overrideCheck, _initField);

		_initField.setEditable(editable);
		_overrideCheck.setEnabled(editable);
		
		setLayout(new BorderLayout());
		add(overridePanel, BorderLayout.CENTER);

		// Called last so the check state, text and field enablement match the template before the
		// panel is shown.
		refresh();
	}


	// -127 means no initiative override
	public short resolveInitOverride() {
		// Unchecked, blank and unparsable text all collapse to the same no-override value. For
		// example, checked with " 3 " gives 3, while checked with "x" gives no override.
		if (!_overrideCheck.isSelected()) return CreatureTemplate.NO_INIT_OVERRIDE;

		String rawInit = _initField.getText().trim();
		if (rawInit.length() == 0) return CreatureTemplate.NO_INIT_OVERRIDE;

		try {
			// parseShort rejects values outside -32768..32767, and those land in the catch below.
			return Short.parseShort(rawInit);
		} catch (NumberFormatException e) {
			return CreatureTemplate.NO_INIT_OVERRIDE;
		}
	}


	public void verify() throws VerificationException {
		// valid at any value or null

	}


	@Override
	public void refresh() {
		CreatureTemplate template = accessCreature();
		short init = template.getInitOverride();
		// When there is no override, the box is cleared but the old field text is left in place;
		// it is only disabled.
		if (init != CreatureTemplate.NO_INIT_OVERRIDE) {
			_overrideCheck.setSelected(true);
			_initField.setText(Short.toString(init));
		} else
			_overrideCheck.setSelected(false);

		_initField.setEnabled(_overrideCheck.isSelected());
	}


	public void commit(CreatureTemplate out) {
		out.setInitOverride(resolveInitOverride());
	}


	protected void notifyCreatureContentChangedListener() {
		commit(accessCreature());
		// The commit happens before the superclass notifies, so listeners read the updated
		// template.
		super.notifyCreatureContentChangedListener();
	}

	private class Notifier extends ContentChangedAdapter {
		protected void recognizeChange() {
			notifyCreatureContentChangedListener();
		}
	}

	private class ToggleInitOverride extends AbstractAction {
		private ToggleInitOverride() {
			super("");
			putValue(SHORT_DESCRIPTION, "Toggles INIT override");
		}

		public void actionPerformed(ActionEvent e) {
			_initField.setEnabled(_overrideCheck.isSelected());
			// Checking resets the text to "0", and that document change reaches the Notifier.
			// Unchecking changes no text, so it has to notify directly.
			if (_overrideCheck.isSelected()) {
				_initField.setText("0");
				_initField.requestFocus();
			} else {
				_overrideCheck.setSelected(false);
				notifyCreatureContentChangedListener();
			}
		}
	}
}
