package com.calsatro.d20.dm.console.createmap;

import java.awt.Cursor;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The tool that receives the mouse on the map preview and paints over it.
 */
interface PreviewMouser {
	void pressed(MouserData data);

	void released(MouserData data);

	void dragged(MouserData data);

	boolean isGridPainted();

	void paintOverlay(Graphics2D g2D, JComponent view);

	Cursor peekCursor();
}
