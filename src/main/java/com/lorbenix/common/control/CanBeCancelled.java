package com.lorbenix.common.control;

/**
 * Something that a user action (such as the Escape key) can cancel.
 */
public interface CanBeCancelled {

	void signalCancel(String msg);
}
