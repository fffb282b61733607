package com.lorbenix.jadvanced.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A content area under a one-line title. The panel's font and foreground are the title's; its
 * background shows around the title and behind the content.
 */
public class SimpleTitlePanel extends JPanel {
	private final JLabel titleLabel;

	public SimpleTitlePanel(String title, Component content) {
		super(new BorderLayout());
		this.titleLabel = new JLabel(title);
		this.titleLabel.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		add(this.titleLabel, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (titleLabel != null)
			titleLabel.setFont(font);
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		if (titleLabel != null)
			titleLabel.setForeground(fg);
	}
}
