/*
 * Stacks full-size child components in rising layers and pins up to three heads-up components
 * above them, each at its own preferred size. pokeChildren and the pokeXHUD methods register
 * components; doLayout stretches every child over the whole pane and places the west, east and
 * south HUDs along its edges. getPreferredSize takes the largest preferred width and height of
 * everything added.
 */
package com.calsatro.d20.laf;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

public class AutoLayeredPane extends JLayeredPane {

	/**
	 * All HUDs share this layer, far above the child layers that count up from 0.
	 */
	private static final Integer HUD_LAYER = new Integer(10000);

	private final List<JComponent> children;

	private int nextLayer = 0;

	private JComponent westHUD;

	private JComponent eastHUD;

	private JComponent southHUD;

	private final int WEST_MARGIN = 2;

	private final int EAST_MARGIN = 2;

	private final int SOUTH_MARGIN = 20;

	public AutoLayeredPane() {
		children = new LinkedList<JComponent>();
		westHUD = null;
		southHUD = null;
	}

	public void doLayout() {
//		The following implementation should cause the components to overlap unless overriding implementation does otherwise.
		super.doLayout();

		final Dimension sizeTotal = this.getSize();

		// Children overlap exactly, so only their layer order decides which is drawn on top.
		for (JComponent i : children) {
			i.setBounds(0, 0, sizeTotal.width, sizeTotal.height);
		}

		if (null != westHUD) {
			final Dimension sizeHUD = westHUD.getPreferredSize();
			westHUD.setSize(sizeHUD);
			westHUD.setLocation(WEST_MARGIN, (sizeTotal.height - sizeHUD.height) / 2);
		}

		if (null != eastHUD) {
			final Dimension sizeHUD = eastHUD.getPreferredSize();
			eastHUD.setSize(sizeHUD);
			eastHUD.setLocation(sizeTotal.width - sizeHUD.width - EAST_MARGIN, (sizeTotal.height - sizeHUD.height) / 2);
		}

		if (null != southHUD) {
			final Dimension sizeHUD = southHUD.getPreferredSize();
			southHUD.setSize(sizeHUD);
			// Centred horizontally and SOUTH_MARGIN above the bottom: a 200x40 HUD in an 800x600
			// pane lands at (300, 540).
			southHUD.setLocation(sizeTotal.width / 2 - sizeHUD.width / 2, sizeTotal.height - sizeHUD.height - SOUTH_MARGIN);
		}
	}

	/**
	 * Each child gets the next layer, so later children sit above earlier ones, even across
	 * separate calls.
	 */
	public void pokeChildren(final JComponent... children) {
		for (JComponent i : children) {
			this.add(i, Integer.valueOf(nextLayer));
			this.children.add(i);

			nextLayer++;
		}
	}

	/**
	 * The previous HUD is removed before the new one is added; passing null just clears the slot.
	 */
	public void pokeWestHUD(final JComponent hudOrNull) {
		if (null != westHUD) {
			this.remove(westHUD);
		}
		westHUD = hudOrNull;
		if (null != hudOrNull) {
			this.add(hudOrNull, HUD_LAYER);
		}
	}

	public void pokeEastHUD(final JComponent hudOrNull) {
		if (null != eastHUD) {
			this.remove(eastHUD);
		}
		eastHUD = hudOrNull;
		if (null != hudOrNull) {
			this.add(hudOrNull, HUD_LAYER);
		}
	}

	public void pokeSouthHUD(final JComponent hudOrNull) {
		if (null != southHUD) {
			this.remove(southHUD);
		}
		southHUD = hudOrNull;
		if (null != hudOrNull) {
			this.add(hudOrNull, HUD_LAYER);
		}
	}

	public Dimension getPreferredSize() {
		final Dimension sizeMine = new Dimension();

		final Component[] layers = this.getComponents();
		for (Component i : layers) {
			final Dimension sizeLayer = i.getPreferredSize();
			sizeMine.width = Math.max(sizeMine.width, sizeLayer.width);
			sizeMine.height = Math.max(sizeMine.height, sizeLayer.height);
		}

		return sizeMine;
	}
}
