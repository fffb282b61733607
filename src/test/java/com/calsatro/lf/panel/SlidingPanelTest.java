/*
 * Checks that SlidingPanel.makeVisible scrolls the panel's viewport so a chosen tab shows, first
 * rightward to the last tab and then back leftward to the first.
 */
package com.calsatro.lf.panel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JViewport;

import org.junit.jupiter.api.Test;

class SlidingPanelTest {

	@Test
	void aTabLeftOfTheScrolledStripIsScrolledBackIntoView() {
		JPanel strip = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JPanel[] tabs = new JPanel[10];
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = new JPanel();
			tabs[i].setPreferredSize(new Dimension(50, 20));
			strip.add(tabs[i]);
		}
		SlidingPanel panel = new SlidingPanel(strip);
		panel.setSize(200, 20);
		// The panel puts the strip inside a JViewport, reached here as the strip's parent.
		JViewport viewport = (JViewport) strip.getParent();
		// No window shows these components, so the panel, the viewport and the strip are laid out
		// by hand, outermost first.
		panel.doLayout();
		viewport.doLayout();
		strip.doLayout();

		panel.makeVisible(tabs[9]);
		// Ten 50-pixel tabs with no gaps make the strip 500 wide, so showing the last tab scrolls
		// to the end: 500 minus the viewport's width, for example 300 if the viewport is 200 wide.
		assertEquals(500 - viewport.getExtentSize().width, viewport.getViewPosition().x);
		panel.makeVisible(tabs[0]);
		assertEquals(0, viewport.getViewPosition().x);
	}
}
