package com.calsatro.d20.common.console;

/**
 * Told when a console is dismissed.
 */
public interface ConsoleDismissedListener {

	void recognizeConsoleDismissed(Console_Abstract console);
}
