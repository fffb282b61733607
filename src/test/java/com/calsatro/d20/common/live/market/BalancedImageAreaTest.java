/*
 * Checks that the area paints in its own coordinates: a red 20-pixel picture sits in a 40-pixel
 * area placed at (120, 80), and the area is painted onto an image exactly its own size.
 */
package com.calsatro.d20.common.live.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A product picture laid out away from its parent's corner is still drawn inside the area.
 */
class BalancedImageAreaTest {

	@Test
	void thePictureFillsTheAreaWhereverTheAreaSits() {
		BufferedImage picture = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D pg = picture.createGraphics();
		pg.setColor(Color.RED);
		pg.fillRect(0, 0, 20, 20);
		pg.dispose();

		BalancedImageArea area = new BalancedImageArea(picture);
		area.setBounds(120, 80, 40, 40);

		BufferedImage screen = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = screen.createGraphics();
		area.paint(g);
		g.dispose();

		// Pixel (20, 20) is the centre of the 40-pixel area, so it is red only if painting ignored
		// the area's 120, 80 offset.
		assertEquals(Color.RED.getRGB(), screen.getRGB(20, 20));
	}
}
