/*
 * Base for a component that draws one line shape: paintComponent sets the fixed color and stroke
 * on the graphics, then hands the component's current size to the subclass's paintLine.
 */
package com.calsatro.d20.laf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JComponent;

public abstract class AbstractLineArea extends JComponent {
	private final Color lineColor;
	private final Stroke lineStroke;

	public AbstractLineArea(final Color lineColor, final Stroke lineStroke) {
		this.lineColor = lineColor;
		this.lineStroke = lineStroke;
	}

	@Override
	protected final void paintComponent(final Graphics graphics) {
		super.paintComponent(graphics);

		final Graphics2D graphics2D = (Graphics2D) graphics;

		graphics2D.setColor(lineColor);
		graphics2D.setStroke(lineStroke);

		final Dimension size = getSize();

		paintLine(graphics2D, size);
	}

	/**
	 * Called on every paint with the color and stroke already applied.
	 */
	protected abstract void paintLine(Graphics2D graphics2d, Dimension size);
}
