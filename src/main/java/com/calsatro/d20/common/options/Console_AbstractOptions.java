package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.console.Console_Abstract;

import javax.swing.Icon;

/**
 * Base of the GM's and the players' options consoles; they share the options start menu icon.
 */
public abstract class Console_AbstractOptions extends Console_Abstract {
	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.OPTIONS_ICON;
	}
}
