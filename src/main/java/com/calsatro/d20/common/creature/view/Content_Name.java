/*
 * Edits a creature's name in one text field. getCreatureName trims the text, and that trimmed
 * value is both what verify checks and what commit stores. verify focuses the field and throws
 * when the name is empty or whitespace-only.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;

import javax.swing.JTextField;

public class Content_Name extends AbstractCreatureContent implements Verifiable {
	private JTextField _nameField;


	public Content_Name(CreatureTemplate template, boolean editable) {
		super(template, editable);

		_nameField = D20LF.T.field("", 16, 12);
		_nameField.setText(template.getName());

		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(_nameField, "Name"), BorderLayout.CENTER);
		_nameField.setEditable(editable);
	}


	/**
	 * Sends focus to the name field, so callers can focus this content directly.
	 */
	public void requestFocus() {
		_nameField.requestFocus();
	}


	public void verify() throws VerificationException {
		String name = getCreatureName();
		if (name.length() == 0) {
			// Focus moves first, so the user lands on the field that needs a value.
			_nameField.requestFocus();
			throw new VerificationException("Creature must have a Name");
		}
	}


	public String getCreatureName() {
		return _nameField.getText().trim();
	}


	@Override
	public void refresh() {
		_nameField.setText(accessCreature().getName());
	}


	public void commit(CreatureTemplate out) {
		out.setName(getCreatureName());
	}
}
