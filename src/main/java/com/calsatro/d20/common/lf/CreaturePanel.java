/*
 * Draws one creature's tile. The creature image is stretched to fill the component, then damage,
 * an "under effect" marker and status are painted on top in that order. The creature is looked up
 * through the reference on every paint, so the tile shows whatever creature it currently points
 * at. The static helpers take plain graphics and bounds, so other painters can reuse the effect
 * and status drawing.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class CreaturePanel extends JComponent {

	private final AbstractApp app;
	private final CreatureReference creatureReference;
	
	public CreaturePanel(CreatureReference cr, AbstractApp app) {
		this.app = app;
		this.creatureReference = cr;
	}
	
	/**
	 * Returns half the value, capped at 128: a width of 100 gives 50, and a width of 300 gives
	 * 150, which is capped to 128.
	 */
	private static int scaleForEffect(int value) {
		// 0.50, max 128
		int toScale = (int) (value * 0.50d);
		return Math.min(toScale, 128);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		AbstractCreatureInPlay ctr = creatureReference.ctr();
		
		Dimension size = getSize();
		Image image = this.app.accessImageProvider().getCreatureImage(ctr.getImageID());
		// Scales the whole source image onto the component's full width and height without keeping
		// its aspect ratio.
		g.drawImage(image, 0, 0, size.width, size.height, 0, 0, image.getWidth(this), image.getHeight(this), this);
		
		DamagePanel.paintDamage(g,size.width,size.height,ctr,this.app);
		paintUnderEffect(g,ctr,size,this);
		Rectangle bounds = this.getBounds();
		// Status is painted last so it sits above the image, damage and effect marker; the padding
		// is fixed at 8.
		paintStatus(g, this.creatureReference.ctr(), app.accessBinder_Status(), bounds, bounds.height, 8, this);
	}

	public static void paintStatus(Graphics g, AbstractCreatureInPlay ctr, CreatureStatusBinder binder, Rectangle bounds, int height, int valuePadding, ImageObserver observer) {
		ctr.paintStatus((Graphics2D) g, binder, bounds, height, valuePadding, observer);
	}

	public static void paintUnderEffect(Graphics g,
			AbstractCreatureInPlay ctr, Rectangle bounds, ImageObserver observer) {
		if (ctr.hasEffects()) {
			ImageIcon icon = LAF.Icons.UNDER_EFFECT;
			int width = scaleForEffect(bounds.width);
			// Draws a square marker at the top-left of the bounds, using the scaled width for both
			// sides; a 200-wide area gives a 100x100 icon.
			g.drawImage(icon.getImage(), bounds.x, bounds.y, bounds.x + width, bounds.y + width, 0, 0, icon.getIconWidth(), icon.getIconHeight(), observer);
		}
	}
	
	public static void paintUnderEffect(Graphics g,
			AbstractCreatureInPlay ctr, Dimension size, ImageObserver observer) {
		// Turns a size into bounds at origin (0,0), so the marker lands at the component's own
		// top-left corner.
		paintUnderEffect(g, ctr, new Rectangle(0, 0, size.width, size.height), observer);
	}
}
