package com.lorbenix.common.control;

import com.lorbenix.common.control.exception.ConfirmationException;

/**
 * Something that has to be confirmed before it is used.
 */
public interface Confirmable {

	void confirm() throws ConfirmationException;
}
