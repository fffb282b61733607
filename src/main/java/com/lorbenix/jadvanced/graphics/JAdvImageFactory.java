package com.lorbenix.jadvanced.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Builds images and paints text labels centered on a point.
 */
public final class JAdvImageFactory {
	/**
	 * Whether labels are painted with antialiased text.
	 */
	private static boolean antiAlias = false;

	private JAdvImageFactory() {
	}

	public static void setAA(boolean aa) {
		antiAlias = aa;
	}

	/**
	 * A transparent image. Sizes below 1 are raised to 1, since an image cannot be empty.
	 */
	public static BufferedImage newImageARGB(int width, int height) {
		return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
	}

	public static BufferedImage newFilled(int width, int height, Color color) {
		BufferedImage image = newImageARGB(width, height);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		return image;
	}

	/**
	 * Makes every pixel of the image fully transparent.
	 */
	public static void washImage(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
	}

	/**
	 * The box the text covers when painted by paintLabel centered on (centerX, centerY).
	 */
	public static Rectangle getLabelRect(int centerX, int centerY, String text, Font font) {
		FontRenderContext frc = new FontRenderContext(null, antiAlias, true);
		Rectangle2D bounds = font.getStringBounds(text, frc);
		LineMetrics metrics = font.getLineMetrics(text, frc);
		int width = (int) Math.ceil(bounds.getWidth());
		int height = (int) Math.ceil(metrics.getAscent() + metrics.getDescent());
		return new Rectangle(centerX - width / 2, centerY - height / 2, width, height);
	}

	/**
	 * Paints the text centered on (centerX, centerY).
	 */
	public static void paintLabel(Graphics g, int centerX, int centerY, String text, Font font, Color color) {
		Rectangle rect = getLabelRect(centerX, centerY, text, font);
		LineMetrics metrics = font.getLineMetrics(text, new FontRenderContext(null, antiAlias, true));
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				antiAlias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2.setFont(font);
		g2.setColor(color);
		g2.drawString(text, rect.x, rect.y + Math.round(metrics.getAscent()));
		g2.dispose();
	}

	/**
	 * A transparent image just large enough for the text, with the text painted on it.
	 */
	public static BufferedImage newLabelImage(String text, Font font, Color color) {
		Rectangle rect = getLabelRect(0, 0, text, font);
		BufferedImage image = newImageARGB(rect.width, rect.height);
		Graphics2D g = image.createGraphics();
		paintLabel(g, rect.width / 2, rect.height / 2, text, font, color);
		g.dispose();
		return image;
	}
}
