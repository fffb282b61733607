package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.console.Console_Abstract;

import javax.swing.Icon;

/**
 * Base of the consoles grouped under Game Tools; they share its start menu icon.
 */
public abstract class Console_Abstract_Game extends Console_Abstract {
	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.GAMETOOLS_ICON;
	}
}
