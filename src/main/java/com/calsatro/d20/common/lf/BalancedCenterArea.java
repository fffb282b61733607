/*
 * Lays out three components in a row with a private layout manager: the first and third sit at the
 * left and right edges at their preferred widths and full height, and the middle one is centred on
 * the whole width, then pushed back between the sides when centring would overlap one of them.
 */
package com.calsatro.d20.common.lf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;

/**
 * A row of three: left and right hug their edges, and the centre stays centred on the whole row
 * (not on the room left between the sides) while it fits.
 */
public class BalancedCenterArea extends JComponent {

	public BalancedCenterArea(JComponent west, JComponent center, JComponent east) {
		setLayout(new Balance());
		add(west);
		add(center);
		add(east);
	}

	private static class Balance implements LayoutManager {
		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			Insets in = parent.getInsets();
			int side = 0, height = 0;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Dimension d = parent.getComponent(i).getPreferredSize();
				height = Math.max(height, d.height);
				// Reserves the wider side on both edges so the centre can sit in the true middle;
				// for example, sides 40 and 60 with a centre of 100 ask for 2*60+100 = 220.
				if (i != 1)
					side = Math.max(side, d.width);
			}
			int center = parent.getComponentCount() > 1 ? parent.getComponent(1).getPreferredSize().width : 0;
			return new Dimension(in.left + in.right + 2 * side + center, in.top + in.bottom + height);
		}

		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		public void layoutContainer(Container parent) {
			Insets in = parent.getInsets();
			int width = parent.getWidth() - in.left - in.right;
			int height = parent.getHeight() - in.top - in.bottom;
			// Indexes 0, 1 and 2 are the west, centre and east in the order the constructor adds
			// them.
			Component west = parent.getComponent(0), center = parent.getComponent(1), east = parent.getComponent(2);
			int westW = west.getPreferredSize().width, eastW = east.getPreferredSize().width;
			west.setBounds(in.left, in.top, westW, height);
			east.setBounds(in.left + width - eastW, in.top, eastW, height);
			// The centre shrinks to the room between the sides, then is centred and clamped: width
			// 300, west 40, east 100 and centre 120 start centerX at 90, but the upper bound is
			// 300-100-120 = 80, so it moves to 80.
			int centerW = Math.min(center.getPreferredSize().width, Math.max(0, width - westW - eastW));
			int centerX = in.left + (width - centerW) / 2;
			centerX = Math.max(in.left + westW, Math.min(centerX, in.left + width - eastW - centerW));
			center.setBounds(centerX, in.top, centerW, height);
		}
	}
}
