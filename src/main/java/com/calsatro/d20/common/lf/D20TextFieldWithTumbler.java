/*
 * Combines a right-aligned text field with a D20Tumbler stepper. Step clicks, and single
 * mouse-wheel notches over the component, reach a tumbler listener. By default that listener adds
 * the delta to the integer in the field. Font changes go to the field; enabled state goes to both
 * the field and the tumbler.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class D20TextFieldWithTumbler extends JComponent
{
	private final JTextField textField;
	private final D20Tumbler tumbler;

	public D20TextFieldWithTumbler(JTextField field, int stepSize)
	{
		this(field, stepSize, null);
	}

	public D20TextFieldWithTumbler(String begin, D20TumblerListener tumblerListener)
	{
		// Uses a fresh integer field and a step size of 1, then sets the starting text.
		this(buildTextField(), 1, tumblerListener);
		this.textField.setText(begin);
	}

	public static JTextField buildTextField()
	{
		JTextField field = D20LF.T.fieldAnyInt("", 18);
		field.setHorizontalAlignment(SwingConstants.RIGHT);
		return field;
	}

	public D20TextFieldWithTumbler(JTextField field, int stepSize, D20TumblerListener tumblerListener)
	{
		this.textField = field;
		this.textField.setHorizontalAlignment(SwingConstants.RIGHT);

		// Without a listener, SelfServiceTumbler edits the field's number in place.
		if (null == tumblerListener)
			tumblerListener = new SelfServiceTumbler();

		this.tumbler = new D20Tumbler(stepSize, tumblerListener);

		setLayout(new BorderLayout());
		add(PanelFactory.newFloatingPanelV(field), BorderLayout.CENTER);
		add(PanelFactory.newFloatingPanelV(tumbler), BorderLayout.EAST);

		addMouseWheelListener(new WheelTumbler());
	}

	@Override
	public void setFont(Font font)
	{
		super.setFont(font);

		// The null checks cover calls that arrive before the constructor assigns textField.
		if (null != this.textField)
			this.textField.setFont(font);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		if (null != textField)
		{
			textField.setEnabled(enabled);
			textField.setEditable(enabled);
			tumbler.setEnabled(enabled);
		}
	}

	public String getText()
	{
		return this.textField.getText();
	}

	public void setText(String text)
	{
		this.textField.setText(text);
	}

	public JTextField accessTextField()
	{
		return this.textField;
	}

	public void requestFocus()
	{
		this.textField.requestFocus();
	}

	/**
	 * Focuses the field and selects all of its text, so the next keystroke replaces the value.
	 */
	public void recognizeTumblerActivity()
	{
		this.textField.requestFocus();
		this.textField.selectAll();
	}

	/**
	 * Returns defInt for empty, null or non-numeric text; for example, "12" gives 12 and "abc"
	 * gives defInt.
	 */
	public int resolveValue(int defInt)
	{
		try
		{
			return Integer.parseInt(getText());
		}
		catch (NumberFormatException e)
		{
			return defInt;
		}
	}

	private class SelfServiceTumbler implements D20TumblerListener
	{
		public void recognizeTumblerDelta(int delta)
		{
			try
			{
				String into = textField.getText();
				int bValue = Integer.parseInt(into);
				// For example, "7" with a delta of -1 becomes "6"; the sum follows int overflow
				// rules.
				bValue += delta;
				textField.setText(Integer.toString(bValue));
			}
			catch (NumberFormatException willIgnore)
			{
				// Non-numeric text is left unchanged
			}
		}
	}

	private class WheelTumbler implements MouseWheelListener
	{
		public void mouseWheelMoved(MouseWheelEvent e)
		{
			final int rotations = e.getWheelRotation();
			// An event reporting more than one notch is ignored entirely, and a rotation of zero
			// does nothing.
			if (Math.abs(rotations) > 1)
				return;

			if (rotations < 0)// Away From User
				tumbler.doClickUp();
			else if (rotations > 0)// Towards User
				tumbler.doClickDown();
		}
	}
}
