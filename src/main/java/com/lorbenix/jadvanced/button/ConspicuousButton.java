package com.lorbenix.jadvanced.button;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button that stands out while the pointer is over it. Subclasses decide how, in
 * makeConspicuous and makeInconspicuous.
 */
public class ConspicuousButton extends JButton {
	public ConspicuousButton(Action action) {
		super(action);
		listen();
	}

	public ConspicuousButton(String text) {
		super(text);
		listen();
	}

	private void listen() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				if (isEnabled())
					makeConspicuous();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				makeInconspicuous();
			}
		});
	}

	protected void makeConspicuous() {
		repaint();
	}

	protected void makeInconspicuous() {
		repaint();
	}
}
