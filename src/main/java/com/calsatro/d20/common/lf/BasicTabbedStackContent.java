package com.calsatro.d20.common.lf;

import javax.swing.JComponent;

/**
 * A tab that shows a ready-made component under a name.
 */
public class BasicTabbedStackContent extends TabbedStackContent {
	private final String name;
	private final JComponent content;

	public BasicTabbedStackContent(String name, JComponent content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return this.name;
	}

	@Override
	protected JComponent buildContent() {
		return this.content;
	}
}
