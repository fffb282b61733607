package com.calsatro.d20.dm.console.createmap;

import com.lorbenix.common.control.Verifiable;

/**
 * The map configuration: it verifies its steps, and tells each step whether a silent validation
 * pass is running, during which the step must not take the focus.
 */
interface ValidationListener extends Verifiable {
	boolean isValidating();
}
