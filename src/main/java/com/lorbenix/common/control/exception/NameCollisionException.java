/*
 * Checked, user-visible failure whose message quotes the taken name, so a null name reads "null".
 */
package com.lorbenix.common.control.exception;

/**
 * A name is already taken.
 */
public class NameCollisionException extends UserVisibleException {

	private static final long serialVersionUID = 1L;

	public NameCollisionException(String name) {
		super("The name \"" + name + "\" is already in use.");
	}
}
