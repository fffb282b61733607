package com.calsatro.d20.dm.console.mapwizard;

/**
 * Tells a configuration step whether a silent validation pass is running, during which it must
 * not take the focus.
 */
interface ValidationListener {
	boolean isValidating();
}
