package com.lorbenix.jadvanced.event;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Splits presses, releases and clicks by button: subclasses override the left and right hooks
 * they care about.
 */
public class EliteMouseAdapter extends MouseAdapter {
	@Override
	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e))
			leftPressed(e);
		else if (SwingUtilities.isRightMouseButton(e))
			rightPressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e))
			leftReleased(e);
		else if (SwingUtilities.isRightMouseButton(e))
			rightReleased(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e))
			leftClicked(e);
		else if (SwingUtilities.isRightMouseButton(e))
			rightClicked(e);
	}

	protected void leftPressed(MouseEvent e) {
	}

	protected void leftReleased(MouseEvent e) {
	}

	protected void leftClicked(MouseEvent e) {
	}

	protected void rightPressed(MouseEvent e) {
	}

	protected void rightReleased(MouseEvent e) {
	}

	protected void rightClicked(MouseEvent e) {
	}
}
