package com.calsatro.d20.common.lf;

import java.awt.Component;

/**
 * Shows a popup menu at a point of a component.
 */
public abstract class D20MenuProvider {

	public abstract void showMenu(Component component, int x, int y);
}
