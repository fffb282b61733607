package com.lorbenix.jadvanced.event;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Calls a hook for the Delete, Enter and Escape keys.
 */
public class KeyPressedAdapter extends KeyAdapter {
	@Override
	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_DELETE:
			pressedDelete();
			break;
		case KeyEvent.VK_ENTER:
			pressedEnter();
			break;
		case KeyEvent.VK_ESCAPE:
			pressedEscape();
			break;
		default:
			break;
		}
	}

	public void pressedDelete() {
	}

	public void pressedEnter() {
	}

	public void pressedEscape() {
	}
}
