package com.lorbenix.jadvanced.panel;

import javax.swing.JPanel;

/**
 * A panel of tools that names itself, so the window hosting it can show the title.
 */
public abstract class PalettePanel extends JPanel {
	public abstract String getTitle();
}
