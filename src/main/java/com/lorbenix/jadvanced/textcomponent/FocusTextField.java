package com.lorbenix.jadvanced.textcomponent;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A text field that selects all its text when it gains the focus, so typing replaces it.
 */
public class FocusTextField extends JTextField {
	public FocusTextField(int columns) {
		super(columns);
		selectAllOnFocus();
	}

	public FocusTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		selectAllOnFocus();
	}

	private void selectAllOnFocus() {
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (!e.isTemporary())
					selectAll();
			}
		});
	}
}
