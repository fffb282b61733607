/*
 * Stacks its children vertically on a translucent dark panel that is inset by fixed padding and
 * outlined by a 1-pixel dark-gray line. The padding area stays unpainted, so whatever lies behind
 * the pane shows around the box.
 */
package com.calsatro.d20.common.lf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class PuffPane extends JComponent
{
	private static Color borderColor = Color.DARK_GRAY;
	/**
	 * An alpha of 180 out of 255 makes the fill partly see-through.
	 */
	private static Color background = new Color(30, 30, 30, 180);
	/**
	 * 7 pixels top, 30 left, 10 bottom and 30 right. The same insets drive both the empty border
	 * and the painted rectangle.
	 */
	private static final Insets padding = new Insets(7, 30, 10, 30);

	public PuffPane()
	{
		super();
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBackground(background);
		this.setBorder(createBorder());
	}

	public PuffPane(JComponent content)
	{
		this();
		this.add(content);
	}

	@Override
	protected void paintComponent(Graphics gg)
	{
		super.paintComponent(gg);
		// fill the background inside the padding.
		gg.setColor(this.getBackground());
		Dimension s = this.getSize();
		// Fills only the area inside the padding. For a 200x100 pane this is fillRect(30, 7, 140,
		// 83). The line border is painted after paintComponent and lands on the edge of this area.
		gg.fillRect(padding.left, padding.top, s.width - (padding.left + padding.right), s.height
				- (padding.top + padding.bottom));
	}

	private Border createBorder()
	{
		// The padding is the outer part of the compound border and the line the inner part, so the
		// line sits just inside the padding.
		return BorderFactory.createCompoundBorder(createPaddingBorder(), createLineBorder());
	}

	private Border createLineBorder()
	{
		return BorderFactory.createLineBorder(borderColor, 1);
	}

	private Border createPaddingBorder()
	{
		return BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right);
	}
}
