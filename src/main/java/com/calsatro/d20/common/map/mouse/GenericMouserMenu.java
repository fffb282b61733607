package com.calsatro.d20.common.map.mouse;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20MenuProvider;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * The popup menu of a map mouser; a fresh menu is filled and shown at the click each time.
 */
public abstract class GenericMouserMenu extends D20MenuProvider {

	protected abstract void populateMenu(JPopupMenu menu);

	@Override
	public void showMenu(Component component, int x, int y) {
		JPopupMenu menu = D20LF.Mn.popup();
		populateMenu(menu);
		menu.show(component, x, y);
	}
}
