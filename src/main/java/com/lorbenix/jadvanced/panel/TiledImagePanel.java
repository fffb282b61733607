package com.lorbenix.jadvanced.panel;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Paints an image repeated over the panel. Along an axis marked stretched, one copy spans the
 * panel instead.
 */
public class TiledImagePanel extends JPanel {
	private final ImageIcon tile;
	private final boolean stretchX;
	private final boolean stretchY;

	public TiledImagePanel(ImageIcon tile, boolean stretchX, boolean stretchY) {
		this.tile = tile;
		this.stretchX = stretchX;
		this.stretchY = stretchY;
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = getWidth(), h = getHeight();
		int tw = stretchX ? w : tile.getIconWidth();
		int th = stretchY ? h : tile.getIconHeight();
		// An image not loaded yet has no size, and would never end the loops below.
		if (tw <= 0 || th <= 0)
			return;
		Image image = tile.getImage();
		for (int y = 0; y < h; y += th)
			for (int x = 0; x < w; x += tw)
				g.drawImage(image, x, y, tw, th, this);
	}
}
