package com.lorbenix.common.control;

import com.lorbenix.common.control.exception.UserCancelledException;

/**
 * Something that may ask the user before it is closed or the program exits.
 */
public interface PromptBeforeExit {

	/**
	 * @return false if the exit is to be called off
	 * @throws UserCancelledException if the user called the exit off
	 */
	boolean allowExit() throws UserCancelledException;
}
