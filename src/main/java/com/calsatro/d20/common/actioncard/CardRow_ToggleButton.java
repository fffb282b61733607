package com.calsatro.d20.common.actioncard;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JToggleButton;

/**
 * A row of an action card that toggles as a whole. It is drawn as a rounded box: highlighted
 * while anything in it is selected, plain otherwise, and not at all while the row is vacant.
 */
public abstract class CardRow_ToggleButton extends JToggleButton {
	protected static final Color COLOR_SELECTED = new Color(206, 177, 124, 200);
	protected static final Color COLOR_SUBSELECT = new Color(206, 177, 124, 120);
	protected static final Color COLOR_VACANT = new Color(0, 0, 0, 40);

	protected CardRow_ToggleButton() {
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
	}

	/**
	 * A vacant row holds nothing to select.
	 */
	protected abstract boolean isVacant();

	/**
	 * Asked only of rows that are not vacant.
	 */
	protected abstract boolean isAnythingSelected();

	@Override
	protected void paintComponent(Graphics g) {
		if (!isVacant()) {
			g.setColor(isAnythingSelected() ? COLOR_SELECTED : COLOR_VACANT);
			g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
		}
		super.paintComponent(g);
	}
}
