package com.lorbenix.jadvanced.modular;

import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * A module that acts before its frame is dismissed, and may refuse the dismissal.
 */
public interface ModuleDefProperty_TakeActionOnDismiss {
	/**
	 * @throws UserVisibleException to keep the module open, telling the user why
	 */
	void takeActionOnDismiss() throws UserVisibleException;
}
