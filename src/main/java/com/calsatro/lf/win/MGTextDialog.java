package com.calsatro.lf.win;

import com.lorbenix.common.control.exception.UserCancelledException;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Asks the user for one line of text under a header, with OK and Cancel.
 */
public abstract class MGTextDialog extends MGOKCancelReadyPanel {
	private final String title;
	private JTextField textField;

	public MGTextDialog(String title) {
		this.title = title;
		setLayout(new BorderLayout(0, 4));
	}

	@Override
	public String getTitle() {
		return title;
	}

	protected JComponent buildHeader(String title) {
		return new JLabel(title);
	}

	protected JTextField buildTextField() {
		JTextField field = new JTextField(20);
		setInitialFocusComponent(field);
		return field;
	}

	/**
	 * Builds the header and the field on first use, so subclasses are fully constructed by then.
	 */
	private JTextField accessTextField() {
		if (null == textField) {
			textField = buildTextField();
			// Enter in the field acts as OK.
			textField.addActionListener(useOKButtonAsActionListener());
			add(buildHeader(title), BorderLayout.NORTH);
			add(textField, BorderLayout.CENTER);
		}
		return textField;
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		accessTextField();
		return super.buildEnhancedWindowContent();
	}

	public void setInputText(String text) {
		accessTextField().setText(null == text ? "" : text);
	}

	/**
	 * The text entered, once the dialog closed with OK.
	 *
	 * @throws UserCancelledException if the dialog was closed any other way
	 */
	public String getInputText() throws UserCancelledException {
		if (isCancelled())
			throw new UserCancelledException("No text entered");
		return accessTextField().getText();
	}
}
