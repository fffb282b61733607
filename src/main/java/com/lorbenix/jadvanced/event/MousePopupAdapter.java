package com.lorbenix.jadvanced.event;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows a freshly built popup menu where the platform's popup gesture happens.
 */
public abstract class MousePopupAdapter extends MouseAdapter {
	/**
	 * @return the menu to show, or null to show none
	 */
	protected abstract JPopupMenu buildPopupMenu();

	@Override
	public void mousePressed(MouseEvent e) {
		showIfTrigger(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showIfTrigger(e);
	}

	private void showIfTrigger(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		JPopupMenu menu = buildPopupMenu();
		if (menu != null)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
