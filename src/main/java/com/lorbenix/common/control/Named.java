package com.lorbenix.common.control;

/**
 * Something that has a name to show the user.
 */
public interface Named {

	String getName();
}
