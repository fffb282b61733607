package com.lorbenix.jadvanced.graphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

/**
 * Builds icons: scaled images, arrow triangles and text.
 */
public final class IconFactory {
	private IconFactory() {
	}

	/**
	 * The image scaled to the given size.
	 */
	public static ImageIcon newImageIcon(Image image, Dimension size, ImageObserver observer) {
		BufferedImage bi = JAdvImageFactory.newImageARGB(size.width, size.height);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (image != null)
			g.drawImage(image, 0, 0, size.width, size.height, observer);
		g.dispose();
		return new ImageIcon(bi);
	}

	public static ImageIcon newTriangleIcon_N(Dimension size, Color color) {
		int w = size.width - 1, h = size.height - 1;
		return newTriangleIcon(size, color, new int[] { 0, w / 2, w }, new int[] { h, 0, h });
	}

	public static ImageIcon newTriangleIcon_S(Dimension size, Color color) {
		int w = size.width - 1, h = size.height - 1;
		return newTriangleIcon(size, color, new int[] { 0, w / 2, w }, new int[] { 0, h, 0 });
	}

	public static ImageIcon newTriangleIcon_E(Dimension size, Color color) {
		int w = size.width - 1, h = size.height - 1;
		return newTriangleIcon(size, color, new int[] { 0, w, 0 }, new int[] { 0, h / 2, h });
	}

	public static ImageIcon newTriangleIcon_W(Dimension size, Color color) {
		int w = size.width - 1, h = size.height - 1;
		return newTriangleIcon(size, color, new int[] { w, 0, w }, new int[] { 0, h / 2, h });
	}

	private static ImageIcon newTriangleIcon(Dimension size, Color color, int[] xs, int[] ys) {
		BufferedImage bi = JAdvImageFactory.newImageARGB(size.width, size.height);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		Polygon triangle = new Polygon(xs, ys, 3);
		g.fillPolygon(triangle);
		g.drawPolygon(triangle);
		g.dispose();
		return new ImageIcon(bi);
	}

	/**
	 * The text painted in the color and font, on a transparent icon just large enough for it.
	 */
	public static ImageIcon newTextIcon(String text, Color color, Font font) {
		return new ImageIcon(JAdvImageFactory.newLabelImage(text, font, color));
	}
}
