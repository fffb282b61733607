package com.lorbenix.jadvanced.panel;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Paints an image stretched over the whole panel.
 */
public class StretchImagePanel extends JPanel {
	private final Image image;

	/**
	 * @param path the image file, relative to the working directory
	 */
	public StretchImagePanel(String path) {
		this.image = new ImageIcon(path).getImage();
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
}
