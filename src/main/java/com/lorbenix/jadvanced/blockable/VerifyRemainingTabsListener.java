package com.lorbenix.jadvanced.blockable;

/**
 * Told by TabThruControl how the verification of the remaining tabs ended.
 */
public interface VerifyRemainingTabsListener {
	void verifyRemainingTabsCompleted(boolean success);
}
