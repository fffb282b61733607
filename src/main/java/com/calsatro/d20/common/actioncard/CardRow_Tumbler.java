/*
 * A captioned integer field with tumbler controls, laid out in one horizontal row. Callers read
 * the field through getText or resolveTumbler, which falls back to a given value when the text is
 * not a whole number.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CardRow_Tumbler extends JComponent {

	private static final int TUMBLER_STEP = 1;

	private String caption = "";

	private final D20TextFieldWithTumbler tumbler;

	private final JLabel titleLabel;

	public CardRow_Tumbler(String caption, D20TumblerListener tumblerListener,
			ActionListener actionListener) {
		super();

		this.caption = caption;
		this.titleLabel = D20LF.L.labelCommon(this.caption, SwingConstants.RIGHT, 24);

		// The field starts out showing 1, and the same constant is passed to the tumbler as its
		// step.
		JTextField field = D20LF.T.fieldAnyInt(Integer.toString(TUMBLER_STEP), 24);
		field.setHorizontalAlignment(SwingConstants.RIGHT);
		// The action listener is optional; null skips the registration.
		if (null != actionListener)
			field.addActionListener(actionListener);

		this.tumbler = new D20TextFieldWithTumbler(field, TUMBLER_STEP, tumblerListener);

		// A horizontal box places its children left to right in the order they are added: caption,
		// a 4-pixel gap, then the tumbler.
		JComponent group = Box.createHorizontalBox();
		group.add(this.titleLabel, BorderLayout.WEST);
		group.add(Box.createHorizontalStrut(4));
		group.add(tumbler, BorderLayout.EAST);

		setLayout(new BorderLayout());
		add(PanelFactory.newFloatingPanelH(group));
	}

	public D20TextFieldWithTumbler accessTumbler() {
		return this.tumbler;
	}

	protected JComponent declareInitialFocus() {
		return this.tumbler.accessTextField();
	}

	public void setText(String text) {
		this.tumbler.setText(text);
	}

	public String getText() {
		return this.tumbler.getText();
	}

	/**
	 * Only the tumbler changes state; this component's own enabled flag stays as it was.
	 */
	public void setEnabled(boolean isEnabled) {
		this.tumbler.setEnabled(isEnabled);
	}

	/**
	 * Any text that Integer.parseInt rejects, such as empty text, "abc" or " 5" with a leading
	 * space, yields defaultValue.
	 */
	public int resolveTumbler(int defaultValue) {

		try {
			String text = this.tumbler.getText();
			return Integer.parseInt(text);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
}
