package com.lorbenix.jadvanced.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Leaves every child where it was put (setLocation or setBounds) and gives it its preferred size.
 * The container prefers the size that shows every child whole.
 */
public class AbsoluteLayout implements LayoutManager {
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			for (Component c : parent.getComponents())
				c.setSize(c.getPreferredSize());
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int width = 0, height = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				width = Math.max(width, c.getX() + d.width);
				height = Math.max(height, c.getY() + d.height);
			}
			Insets in = parent.getInsets();
			return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}
}
