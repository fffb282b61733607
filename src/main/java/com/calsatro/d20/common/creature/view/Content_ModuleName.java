/*
 * Edits the module name a creature belongs to in one text field. The value is trimmed both when
 * read and when committed. verify rejects an empty name, puts a default into the field and focuses
 * it, then throws. The template changes only through commit.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.Verifiable;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;

import javax.swing.JTextField;

public class Content_ModuleName extends AbstractCreatureContent implements Verifiable {
	private JTextField _moduleField;


	public Content_ModuleName(CreatureTemplate template, boolean editable) {
		super(template, editable);

		_moduleField = D20LF.L.creatureEditField("", 9);
		_moduleField.setText(template.getModuleName());

		setLayout(new BorderLayout());
		add(D20PanelFactory.labeledAbove(_moduleField, "Module"), BorderLayout.CENTER);
		_moduleField.setEditable(editable);
	}


	/**
	 * Sends focus straight to the field, so callers can focus this content as a whole.
	 */
	public void requestFocus() {
		_moduleField.requestFocus();
	}


	public void verify() throws VerificationException {
		String module = getCreatureModuleName();
		if (module.length() == 0) {
			// Only the field gets the default; the template keeps its empty module name until the
			// next commit.
			_moduleField.setText("My Creatures");
			_moduleField.requestFocus();
			throw new VerificationException("Creature must have a Module");
		}
	}


	/**
	 * Trimmed, so whitespace-only text counts as empty in verify.
	 */
	public String getCreatureModuleName() {
		return _moduleField.getText().trim();
	}


	@Override
	public void refresh() {
		_moduleField.setText(accessCreature().getModuleName());
	}


	public void commit(CreatureTemplate out) {
		out.setModuleName(getCreatureModuleName());
	}
}
