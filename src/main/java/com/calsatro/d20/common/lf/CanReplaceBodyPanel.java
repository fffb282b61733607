/*
 * Holds one component at a time in the centre of a BorderLayout panel, remembering the original so
 * that a substituted body can be swapped back.
 */
package com.calsatro.d20.common.lf;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows its original content until a replacer's content is substituted, and shows the original
 * again on restoreBody.
 */
public class CanReplaceBodyPanel extends JPanel implements CanReplaceBody {
	private JComponent originalContent;
	private JComponent shown;

	public CanReplaceBodyPanel() {
		super(new BorderLayout());
		setOpaque(false);
	}

	public CanReplaceBodyPanel(JComponent originalContent) {
		this();
		assignOriginalContent(originalContent);
	}

	public void assignOriginalContent(JComponent content) {
		this.originalContent = content;
		show(content);
	}

	public boolean isOriginalContent() {
		// Compares by identity, and is also true when both are null, as before any content is
		// assigned.
		return this.shown == this.originalContent;
	}

	public void substituteBody(BodyReplacer replacer) {
		show(replacer.provideContent());
	}

	public void restoreBody() {
		show(this.originalContent);
	}

	private void show(JComponent content) {
		// Clears every child first so that only one body shows; null leaves the panel empty.
		removeAll();
		this.shown = content;
		if (null != content)
			add(content, BorderLayout.CENTER);
		revalidate();
		repaint();
	}
}
