package com.lorbenix.jadvanced.panel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A panel that paints no background, with a BorderLayout.
 */
public class ClearPanel extends JPanel {
	public ClearPanel() {
		super(new BorderLayout());
		setOpaque(false);
	}
}
