/*
 * Checks two look-and-feel helpers: that D20LF.C turns a dull red into a colour that leans to
 * green and blue over red, and that a D20StrikeLabel with an icon and text paints that icon where
 * nothing drawn later covers it.
 */
package com.calsatro.d20.common;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.lf.D20StrikeLabel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

class D20LFTest {

	@Test
	void theContrastingColorOfADullRedIsADullCyan() {
		Color contrast = D20LF.C.getContrastingColor(new Color(128, 64, 64));
		// Only the order of the components is checked. For the input (128, 64, 64) red is the
		// largest part, so the contrast passes only when green and blue each end up above red.
		assertTrue(contrast.getGreen() > contrast.getRed() && contrast.getBlue() > contrast.getRed(), contrast.toString());
	}

	@Test
	void aStruckLabelPaintsItsIconBeforeTheText() {
		// A solid 8x8 red image is the icon, so any pixel it covers reads exactly Color.RED.
		BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 8, 8);
		g.dispose();
		D20StrikeLabel label = new D20StrikeLabel("Orc", new ImageIcon(red), SwingConstants.LEFT);
		label.setSize(100, 20);

		BufferedImage painted = new BufferedImage(100, 20, BufferedImage.TYPE_INT_ARGB);
		g = painted.createGraphics();
		label.paint(g);
		g.dispose();
		// The check passes only if pixel (4, 4) ends pure red, that is, the icon covers it and
		// nothing painted after the icon covers it.
		assertEquals(Color.RED.getRGB(), painted.getRGB(4, 4));
	}
}
