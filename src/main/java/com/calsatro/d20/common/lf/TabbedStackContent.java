/*
 * Supplies one section of a TabbedStackView: a name, a content component built on first access and
 * reused afterwards, and optional command components.
 */
package com.calsatro.d20.common.lf;

import com.lorbenix.common.control.Named;

import javax.swing.JComponent;

public abstract class TabbedStackContent implements Named {

	private transient JComponent content;

	public final JComponent accessContent() {
		if (content == null)
			content = buildContent();
		return content;
	}

	protected abstract JComponent buildContent();

	public JComponent[] buildCommands() {
		return null;
	}
}
