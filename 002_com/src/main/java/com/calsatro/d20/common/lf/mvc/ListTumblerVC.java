/*
 * Shows one item of a list at a time in a label between up and down arrow buttons, and steps
 * through the list with those buttons or the mouse wheel. Every move goes through selectNext or
 * selectPrevious, which stop at the list ends, and then updateDisplay, which refreshes the label
 * and notifies change listeners.
 */
package com.calsatro.d20.common.lf.mvc;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.button.ButtonFactory;
import com.lorbenix.jadvanced.button.RepeaterButton;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ListTumblerVC extends D20AbstractMVC
	{
	private JLabel valueLabel;

	/**
	 * Must be non-empty, because accessCurrent reads it at _currentIndex, which starts at 0.
	 */
	private List _items;

	private int _currentIndex;

	public ListTumblerVC(List items)
		{
		_items = items;
		_currentIndex = 0;
		}

	public Object accessCurrent()
		{
		return _items.get(_currentIndex);
		}

	/**
	 * Jumps to the last item, so 5 items give index 4; like every move it needs the valueLabel
	 * made by buildContent_Initial.
	 */
	public void assignCurrentToEnd()
		{
		_currentIndex = _items.size() - 1;
		updateDisplay();
		}

	@Override
	protected JComponent buildContent_Initial()
		{
		// valueLabel must exist before updateDisplay runs, so it is created first and filled from
		// the current item at once.
		valueLabel = D20LF.L.labelCommon("", 16);
		updateDisplay();

		/* Layout */
		JComponent content = PanelFactory.newClearPanel();
		content.add(createUpButton(), BorderLayout.NORTH);
		content.add(valueLabel, BorderLayout.CENTER);
		content.add(createDownButton(), BorderLayout.SOUTH);
		PanelFactory.fixWidth(content, 70);
		content.addMouseWheelListener(new MousewheelTumbler());

		return content;
		}

	private void selectNext()
		{
		// Stops at the last index: at index 4 of 5 items the call does nothing and no listener is
		// notified.
		if (_currentIndex + 1 < _items.size())
			{
			_currentIndex++;
			updateDisplay();
			}
		}

	private void selectPrevious()
		{
		if (_currentIndex > 0)
			{
			_currentIndex--;
			updateDisplay();
			}
		}

	/**
	 * Shared end of every move: shows the item's toString and tells change listeners that the
	 * value changed.
	 */
	private void updateDisplay()
		{
		valueLabel.setText(accessCurrent().toString());
		notifyChangeListeners();
		}

	private RepeaterButton createArrowButton(Icon icon)
		{
		RepeaterButton b = ButtonFactory.createRepeaterButton(icon);
		b.setDelay(500);
		b.setMargin(new Insets(0, 0, 0, 0));
		return b;
		}

	private AbstractButton createUpButton()
		{
		AbstractButton b = createArrowButton(IconFactory.newTriangleIcon_N(new Dimension(9, 9), Color.BLACK));
		b.setDisabledIcon(IconFactory.newTriangleIcon_E(new Dimension(9, 9), Color.GRAY));
		b.addActionListener(new UpAction());
		return b;
		}

	private AbstractButton createDownButton()
		{
		AbstractButton b = createArrowButton(IconFactory.newTriangleIcon_S(new Dimension(9, 9), Color.BLACK));
		b.setDisabledIcon(IconFactory.newTriangleIcon_W(new Dimension(9, 9), Color.GRAY));
		b.addActionListener(new DownAction());
		return b;
		}

	private class UpAction extends AbstractAction
		{
		public void actionPerformed(ActionEvent e)
			{
			selectNext();
			}
		}

	private class DownAction extends AbstractAction
		{
		public void actionPerformed(ActionEvent e)
			{
			selectPrevious();
			}
		}

	private class MousewheelTumbler implements MouseWheelListener
		{
		public void mouseWheelMoved(MouseWheelEvent e)
			{
			int rotations = e.getWheelRotation();
			if (Math.abs(rotations) > 1)
				{
				// Discard events greater than one
				return;
				}

			// Negative rotation steps to the next item and positive to the previous one; zero does
			// nothing.
			if (rotations < 0)
				{
				selectNext();
				}
			else if (rotations > 0)
				{
				selectPrevious();
				}
			}
		}
	}
