package com.lorbenix.jadvanced.event;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
 * Clicks the button, as if the user had; used to bind keys to buttons.
 */
public class ButtonClickAction extends AbstractAction {
	private final AbstractButton button;

	public ButtonClickAction(AbstractButton button) {
		this.button = button;
	}

	public void actionPerformed(ActionEvent e) {
		if (button.isEnabled())
			button.doClick();
	}
}
