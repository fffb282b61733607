package com.calsatro.lf.panel;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Shows one child at its preferred size in the middle of the area.
 */
public class CenterSingleChildArea extends JPanel {
	public CenterSingleChildArea(Component child) {
		super(new GridBagLayout());
		setOpaque(false);
		add(child);
	}
}
