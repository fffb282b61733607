/*
 * Turns an action-backed button into an underlined HTML link with a hand cursor and no border,
 * fill or focus ring.
 */
package com.calsatro.d20.common.lf;

import java.awt.Cursor;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button drawn as an underlined text link.
 */
public class ActionLinkButton extends JButton {

	public ActionLinkButton(Action action) {
		super(action);
		setText("<html><u>" + action.getValue(Action.NAME) + "</u></html>");
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	public ActionLinkButton(String text, Action action) {
		this(action);
		// Replaces the text the chained constructor took from the action's name.
		setText("<html><u>" + text + "</u></html>");
	}
}
