package com.lorbenix.jadvanced.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Builds the plain panels the screens are assembled from, and fixes or matches component sizes.
 */
public final class PanelFactory {
	private PanelFactory() {
	}

	/**
	 * A panel that paints no background, with a BorderLayout.
	 */
	public static JPanel newClearPanel() {
		return newClearPanel(new BorderLayout());
	}

	public static JPanel newClearPanel(LayoutManager layout) {
		JPanel panel = new JPanel(layout);
		panel.setOpaque(false);
		return panel;
	}

	public static JPanel newColorPanel(Color background) {
		return newColorPanel(background, new BorderLayout());
	}

	public static JPanel newColorPanel(Color background, LayoutManager layout) {
		JPanel panel = new JPanel(layout);
		panel.setOpaque(true);
		panel.setBackground(background);
		return panel;
	}

	/**
	 * The first component keeps its preferred width on the west, the second takes the rest.
	 */
	public static JPanel newClearPairPanel(Component west, Component center) {
		JPanel panel = newClearPanel();
		panel.add(west, BorderLayout.WEST);
		panel.add(center, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * The component keeps its preferred height at the top, instead of stretching to fill.
	 */
	public static JPanel newHuggingPanelN(Component c) {
		return newHuggingPanel(c, BorderLayout.NORTH);
	}

	public static JPanel newHuggingPanelS(Component c) {
		return newHuggingPanel(c, BorderLayout.SOUTH);
	}

	public static JPanel newHuggingPanelE(Component c) {
		return newHuggingPanel(c, BorderLayout.EAST);
	}

	public static JPanel newHuggingPanelW(Component c) {
		return newHuggingPanel(c, BorderLayout.WEST);
	}

	/**
	 * The component keeps its preferred size in the top left corner.
	 */
	public static JPanel newHuggingPanel(Component c) {
		return newHuggingPanelN(newHuggingPanelW(c));
	}

	private static JPanel newHuggingPanel(Component c, String side) {
		JPanel panel = newClearPanel();
		panel.add(c, side);
		return panel;
	}

	/**
	 * The component keeps its preferred width, centered horizontally; it spans the height.
	 */
	public static JPanel newFloatingPanelH(Component c) {
		return newFloatingPanel(c, GridBagConstraints.VERTICAL);
	}

	/**
	 * The component keeps its preferred height, centered vertically; it spans the width.
	 */
	public static JPanel newFloatingPanelV(Component c) {
		return newFloatingPanel(c, GridBagConstraints.HORIZONTAL);
	}

	private static JPanel newFloatingPanel(Component c, int fill) {
		JPanel panel = newClearPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = fill;
		panel.add(c, gbc);
		return panel;
	}

	/**
	 * Fixes the width (preferred, minimum and maximum) and keeps the preferred height.
	 */
	public static <T extends JComponent> T fixWidth(T c, int width) {
		int height = c.getPreferredSize().height;
		c.setPreferredSize(new Dimension(width, height));
		c.setMinimumSize(new Dimension(width, c.getMinimumSize().height));
		c.setMaximumSize(new Dimension(width, c.getMaximumSize().height));
		return c;
	}

	/**
	 * Fixes the height (preferred, minimum and maximum) and keeps the preferred width.
	 */
	public static <T extends JComponent> T fixHeight(T c, int height) {
		int width = c.getPreferredSize().width;
		c.setPreferredSize(new Dimension(width, height));
		c.setMinimumSize(new Dimension(c.getMinimumSize().width, height));
		c.setMaximumSize(new Dimension(c.getMaximumSize().width, height));
		return c;
	}

	/**
	 * Gives every component the largest preferred width and the largest preferred height among
	 * them.
	 */
	public static void matchSize(JComponent[] components) {
		Dimension max = new Dimension(0, 0);
		for (JComponent c : components) {
			Dimension d = c.getPreferredSize();
			max.width = Math.max(max.width, d.width);
			max.height = Math.max(max.height, d.height);
		}
		for (JComponent c : components)
			c.setPreferredSize(new Dimension(max));
	}

	/**
	 * Gives both components the larger of their preferred widths; heights stay.
	 */
	public static void matchWidth(JComponent a, JComponent b) {
		int width = Math.max(a.getPreferredSize().width, b.getPreferredSize().width);
		a.setPreferredSize(new Dimension(width, a.getPreferredSize().height));
		b.setPreferredSize(new Dimension(width, b.getPreferredSize().height));
	}

	/**
	 * The first component of the given type found within the container, depth first, or null.
	 */
	public static Component fetchFromWithin(Container container, Class<?> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return c;
			if (c instanceof Container) {
				Component found = fetchFromWithin((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The location that centers the component within the container, in the container's
	 * coordinates.
	 */
	public static Point getLocationIfCenteredWithin(Component centerMe, Container within) {
		Dimension outer = within.getSize();
		Dimension inner = centerMe.getSize();
		return new Point((outer.width - inner.width) / 2, (outer.height - inner.height) / 2);
	}
}
