/*
 * Tests PanelFactory's panels and size helpers on fixed-size boxes. Each hugging or floating panel
 * is laid out at 100×100, and the child's bounds show which side or centre it keeps. matchSize,
 * fixWidth and fetchFromWithin are checked on plain components.
 */
package com.lorbenix.jadvanced.panel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class PanelFactoryTest {

	private static JComponent box(int width, int height) {
		JPanel box = new JPanel();
		box.setPreferredSize(new Dimension(width, height));
		return box;
	}

	/**
	 * At 100×100: the N panel keeps the 20 height at the top; the E panel puts the child at 100 −
	 * 10 = 90. The V panel centres it at (100 − 20) / 2 = 40, and the H panel at (100 − 10) / 2 =
	 * 45.
	 */
	private static Rectangle boundsIn(JPanel panel, JComponent child) {
		panel.setSize(100, 100);
		panel.doLayout();
		return child.getBounds();
	}

	@Test
	void huggingAndFloatingPanelsPlaceTheChildOnTheirSide() {
		JComponent c = box(10, 20);
		JPanel clear = PanelFactory.newClearPanel();
		assertFalse(clear.isOpaque());

		assertEquals(new Rectangle(0, 0, 100, 20), boundsIn(PanelFactory.newHuggingPanelN(c), c));
		assertEquals(new Rectangle(90, 0, 10, 100), boundsIn(PanelFactory.newHuggingPanelE(c), c));
		assertEquals(new Rectangle(0, 40, 100, 20), boundsIn(PanelFactory.newFloatingPanelV(c), c));
		assertEquals(new Rectangle(45, 0, 10, 100), boundsIn(PanelFactory.newFloatingPanelH(c), c));
	}

	@Test
	void sizesAreFixedAndMatched() {
		JComponent a = box(10, 20), b = box(30, 5);
		// Both take the widest width (30) and the tallest height (20).
		PanelFactory.matchSize(new JComponent[] { a, b });
		assertEquals(new Dimension(30, 20), a.getPreferredSize());
		assertEquals(new Dimension(30, 20), b.getPreferredSize());

		PanelFactory.fixWidth(a, 12);
		assertEquals(new Dimension(12, 20), a.getPreferredSize());
		// fixWidth changes only the width of the preferred size, keeping the height at 20, and
		// also sets the maximum width.
		assertEquals(12, a.getMaximumSize().width);
	}

	@Test
	void theFirstComponentOfATypeIsFoundWithinNestedPanels() {
		JLabel label = new JLabel("x");
		JPanel outer = PanelFactory.newClearPanel();
		outer.add(box(1, 1), "West");
		// The label sits two levels down, inside a hugging panel inside outer, so the search has
		// to descend into nested containers.
		outer.add(PanelFactory.newHuggingPanelN(label), "Center");
		assertSame(label, PanelFactory.fetchFromWithin(outer, JLabel.class));
	}
}
