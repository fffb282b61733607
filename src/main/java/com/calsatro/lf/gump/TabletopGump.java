package com.calsatro.lf.gump;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * A floating window of the tabletop: its content, title, size limits and start menu entry, and
 * the TabletopGumpFrame that shows it.
 */
public interface TabletopGump extends Comparable<TabletopGump> {
	String accessTitle();

	/**
	 * The content, built on first access.
	 */
	JComponent accessGumpContent();

	Dimension defineMinimumSize();

	Dimension defineMaximumSize();

	Color accessTint();

	Icon defineStartMenuIcon();

	/**
	 * The component that gets the focus when the gump is shown.
	 */
	JComponent declarePrimaryFocus();

	/**
	 * The items of the frame's context menu for this gump.
	 */
	ArrayList<JMenuItem> buildContextMenu();

	/**
	 * A permanent gump is hidden on close, the others are discarded.
	 */
	boolean isPermanent();

	/**
	 * The gump became the shown one in its frame.
	 */
	void activate();

	void deactivate();

	/**
	 * The frame showing this gump, created on first access.
	 */
	TabletopGumpFrame accessFrame(TabletopAndGumpView tabletop);

	/**
	 * The frame showing this gump; only valid while isInFrame.
	 */
	TabletopGumpFrame accessFrame();

	void assignFrame(TabletopGumpFrame frame);

	boolean isInFrame();

	/**
	 * The key that shows this gump, or null.
	 */
	KeyStroke accessHotKey();

	void assignHotKey(KeyStroke ks);
}
