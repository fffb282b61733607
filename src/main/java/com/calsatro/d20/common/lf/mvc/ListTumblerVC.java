/*
 * Up-down picker that steps through a list, showing the current item in a label between two arrow
 * buttons, and the mouse wheel steps it as well. Each step stays within the list's bounds and
 * notifies change listeners; stepping past either end does nothing.
 */
package com.calsatro.d20.common.lf.mvc;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.button.ButtonFactory;
import com.lorbenix.jadvanced.button.RepeaterButton;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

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

public class ListTumblerVC extends D20AbstractMVC {

	private JLabel valueLabel;
	/**
	 * Must hold at least one item, since index starts at 0 and accessCurrent reads it directly.
	 */
	private List items;
	private int index;

	public ListTumblerVC(List items) {
		this.items = items;
		this.index = 0;
	}

	public Object accessCurrent() {
		return this.items.get(this.index);
	}

	/**
	 * For a list of five items this sets index 4; like every refresh, it needs
	 * buildContent_Initial to have created the label first.
	 */
	public void assignCurrentToEnd() {
		this.index = this.items.size() - 1;
		refreshLabel();
	}

	protected JComponent buildContent_Initial() {
		this.valueLabel = D20LF.L.labelCommon("", 16);
		refreshLabel();

		JComponent panel = PanelFactory.newClearPanel();
		panel.add(buildUpButton(), "North");
		panel.add(this.valueLabel, "Center");
		panel.add(buildDownButton(), "South");
		PanelFactory.fixWidth(panel, 70);
		panel.addMouseWheelListener(new MousewheelTumbler());
		return panel;
	}

	private void showNext() {
		// With three items, index 2 is the last, so 2 + 1 < 3 fails and the value stays put.
		if (this.index + 1 < this.items.size()) {
			this.index += 1;
			refreshLabel();
		}
	}

	private void showPrevious() {
		if (this.index > 0) {
			this.index -= 1;
			refreshLabel();
		}
	}

	/**
	 * Uses the item's toString for the label text and tells change listeners about every step,
	 * including assignCurrentToEnd.
	 */
	private void refreshLabel() {
		this.valueLabel.setText(accessCurrent().toString());

		notifyChangeListeners();
	}

	private RepeaterButton createArrowButton(Icon icon) {
		RepeaterButton button = ButtonFactory.createRepeaterButton(icon);
		button.setDelay(500);
		button.setMargin(new Insets(0, 0, 0, 0));
		return button;
	}

	private AbstractButton buildUpButton() {
		RepeaterButton button = createArrowButton(
				IconFactory.newTriangleIcon_N(new Dimension(9, 9), Color.BLACK));
		button.setDisabledIcon(IconFactory.newTriangleIcon_N(new Dimension(9, 9), Color.GRAY));
		button.addActionListener(new UpAction());
		return button;
	}

	private AbstractButton buildDownButton() {
		RepeaterButton button = createArrowButton(
				IconFactory.newTriangleIcon_S(new Dimension(9, 9), Color.BLACK));
		button.setDisabledIcon(IconFactory.newTriangleIcon_S(new Dimension(9, 9), Color.GRAY));
		button.addActionListener(new DownAction());
		return button;
	}

	/**
	 * The south arrow moves toward the start of the list and the north arrow toward its end.
	 */
	private class DownAction extends AbstractAction {

		public void actionPerformed(ActionEvent evt) {
			ListTumblerVC.this.showPrevious();
		}

	}

	private class UpAction extends AbstractAction {

		public void actionPerformed(ActionEvent evt) {
			ListTumblerVC.this.showNext();
		}

	}

	private class MousewheelTumbler implements MouseWheelListener {

		public void mouseWheelMoved(MouseWheelEvent e) {
			int amount = e.getWheelRotation();
			// only single wheel notches move the value
			if (Math.abs(amount) > 1) {
				return;
			}
			// A rotation of -1, with the wheel moved away from the user, shows the next item; +1
			// shows the previous one; 0 changes nothing.
			if (amount < 0) {
				ListTumblerVC.this.showNext();
			} else if (amount > 0) {
				ListTumblerVC.this.showPrevious();
			}
		}
	}
}
