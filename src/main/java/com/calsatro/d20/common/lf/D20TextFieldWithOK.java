/*
 * Pairs a text field with an OK button that starts disabled. The button is enabled by any change
 * to the field's document and disables itself when pressed, so OK is offered again only after a
 * further edit.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class D20TextFieldWithOK extends JComponent
{
	private final JButton okButton;

	public D20TextFieldWithOK(JTextField field, Action action)
	{
		this.okButton = LAF.Button.ok(action);
		this.okButton.addActionListener(new OKDisabler());
		this.okButton.setEnabled(false);

		field.getDocument().addDocumentListener(new OKEnabler());

		setLayout(new BorderLayout(2, 0));
		add(field, BorderLayout.CENTER);
		add(this.okButton, BorderLayout.EAST);
	}

	private class OKEnabler extends ContentChangedAdapter
	{
		protected void recognizeChange()
		{
			okButton.setEnabled(true);
		}
	}

	private class OKDisabler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			okButton.setEnabled(false);
		}
	}
}
