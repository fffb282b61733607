/*
 * Tests VerticalFlowLayout and AbsoluteLayout on panels whose children have fixed preferred sizes.
 * Each panel is sized and laid out directly with doLayout, then its preferred size and each
 * child's bounds are compared with numbers worked out from the gaps.
 */
package com.lorbenix.jadvanced.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class LayoutTest {

	private static JComponent box(int width, int height) {
		JPanel box = new JPanel();
		box.setPreferredSize(new Dimension(width, height));
		return box;
	}

	/**
	 * setSize followed by doLayout lays out the children without ever showing a window.
	 */
	private static JPanel laidOut(JPanel panel, int width, int height) {
		panel.setSize(width, height);
		panel.doLayout();
		return panel;
	}

	@Test
	void aVerticalFlowStacksTheChildrenFromTheTopAndStretchesThemAcross() {
		JPanel panel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP, 2, 3));
		JComponent a = box(10, 20), hidden = box(50, 50), b = box(30, 5);
		hidden.setVisible(false);
		panel.add(a);
		panel.add(hidden);
		panel.add(b);

		// The hidden child is ignored. Width is 2 + 30 (widest visible child) + 2 = 34. Height is
		// 3 + 20 + 3 + 5 + 3 = 34.
		assertEquals(new Dimension(34, 34), panel.getPreferredSize());
		laidOut(panel, 100, 100);
		// Children are stretched to 100 − 2·2 = 96. b starts at 3 + 20 + 3 = 26.
		assertEquals(new Rectangle(2, 3, 96, 20), a.getBounds());
		assertEquals(new Rectangle(2, 26, 96, 5), b.getBounds());
	}

	@Test
	void aMiddleFlowCentersTheColumnAndWithoutFillKeepsTheWidths() {
		JPanel panel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.MIDDLE, 0, 0, false, false));
		JComponent a = box(10, 20), b = box(30, 10);
		panel.add(a);
		panel.add(b);

		laidOut(panel, 100, 100);
		// The column is 20 + 10 = 30 tall, centred in 100, so it starts at (100 − 30) / 2 = 35 and
		// b at 35 + 20 = 55. Without fill, each width stays its preferred width.
		assertEquals(new Rectangle(0, 35, 10, 20), a.getBounds());
		assertEquals(new Rectangle(0, 55, 30, 10), b.getBounds());
	}

	@Test
	void withVerticalFillTheLastChildTakesTheHeightLeft() {
		JPanel panel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 5, true, true));
		JComponent a = box(10, 20), b = box(10, 10);
		panel.add(a);
		panel.add(b);

		laidOut(panel, 50, 100);
		assertEquals(new Rectangle(0, 5, 50, 20), a.getBounds());
		// b starts at 5 + 20 + 5 = 30 and runs down to 100 − 5 = 95, so its height is 65.
		assertEquals(new Rectangle(0, 30, 50, 65), b.getBounds());
	}

	@Test
	void anAbsoluteLayoutKeepsEachChildWhereItWasPutAtItsPreferredSize() {
		JPanel panel = new JPanel(new AbsoluteLayout());
		JComponent a = box(10, 20), b = box(30, 5);
		panel.add(a);
		a.setLocation(5, 7);
		panel.add(b);
		b.setLocation(40, 0);

		// Preferred size reaches the farthest edges: b's right edge at 40 + 30 = 70 and a's bottom
		// edge at 7 + 20 = 27.
		assertEquals(new Dimension(70, 27), panel.getPreferredSize());
		laidOut(panel, 200, 200);
		assertEquals(new Rectangle(5, 7, 10, 20), a.getBounds());
		assertEquals(new Rectangle(40, 0, 30, 5), b.getBounds());
	}
}
