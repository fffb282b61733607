/*
 * Lays out a single column in two passes, both under the container's tree lock.
 * preferredLayoutSize sums the visible children's preferred heights and adds a vgap above, between
 * and below them, so heights 20 and 30 with vgap 5 give 65 plus insets. layoutContainer first
 * totals the heights and finds the last visible child, then places each child and moves down by
 * its height plus vgap. Hidden children take no space in either pass.
 */
package com.lorbenix.jadvanced.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children top to bottom, vgap apart, at their preferred heights. The column
 * sits at the top, middle or bottom of the container. With hFill each child spans the width (less
 * hgap on both sides), otherwise it keeps its preferred width at the left. With vFill the last
 * child takes the height left over.
 */
public class VerticalFlowLayout implements LayoutManager {
	public static final int TOP = 0;
	public static final int MIDDLE = 1;
	public static final int BOTTOM = 2;

	private int align;
	private int hgap;
	private int vgap;
	private boolean hFill;
	private boolean vFill;

	public VerticalFlowLayout() {
		this(TOP);
	}

	public VerticalFlowLayout(int align) {
		this(align, 5, 5);
	}

	public VerticalFlowLayout(int align, int hgap, int vgap) {
		this(align, hgap, vgap, true, false);
	}

	public VerticalFlowLayout(int align, int hgap, int vgap, boolean hFill, boolean vFill) {
		this.align = align;
		this.hgap = hgap;
		this.vgap = vgap;
		this.hFill = hFill;
		this.vFill = vFill;
	}

	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int width = 0, height = 0, count = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				width = Math.max(width, d.width);
				height += d.height;
				count++;
			}
			Insets in = parent.getInsets();
			return new Dimension(width + 2 * hgap + in.left + in.right,
					height + (count + 1) * vgap + in.top + in.bottom);
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int x = in.left + hgap;
			int availableWidth = parent.getWidth() - in.left - in.right - 2 * hgap;
			int availableHeight = parent.getHeight() - in.top - in.bottom - 2 * vgap;

			int total = 0, count = 0;
			Component last = null;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				total += c.getPreferredSize().height;
				count++;
				last = c;
			}
			// With no visible child there is nothing to place, and (count - 1) below would go
			// negative.
			if (count == 0)
				return;
			// Only the gaps between children are added here, since availableHeight already leaves
			// out the gap above and the gap below.
			total += (count - 1) * vgap;

			int y = in.top + vgap;
			// Clamped at zero, so a column taller than the space starts at the top instead of
			// above it; with 100 available and a total of 60, MIDDLE moves it down 20.
			int spare = Math.max(0, availableHeight - total);
			if (align == MIDDLE)
				y += spare / 2;
			else if (align == BOTTOM)
				y += spare;

			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				// Without hFill the preferred width is capped at the inner width, which is held at
				// zero when the insets and gaps are wider than the parent.
				int width = hFill ? availableWidth : Math.min(d.width, Math.max(0, availableWidth));
				int height = d.height;
				if (vFill && c == last)
					height = Math.max(height, in.top + vgap + availableHeight - y);
				c.setBounds(x, y, width, height);
				y += height + vgap;
			}
		}
	}
}
