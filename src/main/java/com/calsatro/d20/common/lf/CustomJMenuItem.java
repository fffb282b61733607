/*
 * A menu item that can take its accelerator from a key stroke stored on the Action under a custom
 * key.
 */
package com.calsatro.d20.common.lf;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class CustomJMenuItem extends JMenuItem {
	
	private static final String ACCELERATOR_OVERRIDE_KEY = "AcceleratorOverride";

	/**
	 * Must be called before the item is built, since the constructor reads the value only once.
	 */
	public static void mark(Action action, KeyStroke keyStroke){
		action.putValue(CustomJMenuItem.ACCELERATOR_OVERRIDE_KEY, keyStroke);
	}
	
	public CustomJMenuItem(Action action) {
		super(action);

		// With no marked stroke, the item keeps whatever accelerator the Action itself supplies.
		KeyStroke stroke = (KeyStroke)action.getValue(CustomJMenuItem.ACCELERATOR_OVERRIDE_KEY);
		if(null!=stroke)
			setAccelerator(stroke);
	}
	
	public CustomJMenuItem(String label) {
		super(label);
	}
	
}
