package com.lorbenix.jadvanced.blockable;

import com.lorbenix.common.control.exception.ActivationException;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.VerificationException;

import javax.swing.JComponent;

/**
 * One tab of a TabThruControl: its title and content, and the phases the control runs it
 * through (initialize on first show, activate and deactivate, verify before leaving).
 */
public interface TabThruStep {
	String getName();

	JComponent getContent();

	void initialize() throws InitializationException;

	void setActivated(boolean activate) throws ActivationException;

	void verify() throws VerificationException;
}
