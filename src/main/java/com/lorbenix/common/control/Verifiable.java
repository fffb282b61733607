package com.lorbenix.common.control;

import com.lorbenix.common.control.exception.VerificationException;

/**
 * Something whose state or input can be checked before it is committed.
 */
public interface Verifiable {

	/**
	 * @throws VerificationException naming what is wrong, for the user
	 */
	void verify() throws VerificationException;
}
