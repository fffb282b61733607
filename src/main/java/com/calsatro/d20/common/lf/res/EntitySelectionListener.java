package com.calsatro.d20.common.lf.res;

/**
 * Told which image entity was picked in a chooser.
 */
public interface EntitySelectionListener {

	void entitySelected(short id);
}
