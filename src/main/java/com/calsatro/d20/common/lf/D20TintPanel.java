/*
 * A container that overlays its whole area with a translucent colour, black at alpha MED by
 * default. Because paintComponent runs before children are painted, the tint sits beneath any
 * child components. A null tint colour paints nothing extra.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public class D20TintPanel extends JComponent
{
	private Color tintColor;

	/**
	 * These are alpha values for assignDarkness's black tint; larger values give a more opaque,
	 * darker overlay.
	 */
	public static final int DARKER = 229;
	public static final int DARK = 0xBF;
	public static final int MEDDARK = 0xA0;
	public static final int MED = 0x7F;
	public static final int LIGHT = 0x3F;
	public static final int LIGHTER = 0x26;

	public static Color colorSelected()
	{
		return D20LF.C.withAlpha(Color.BLUE, 90);
	}

	public D20TintPanel()
	{
		setLayout(new BorderLayout());

		assignDarkness(MED);
	}

	public D20TintPanel(int darkness)
	{
		this();
		assignDarkness(darkness);
	}

	public D20TintPanel(Color tint)
	{
		this();
		// Replaces the default black tint that this() set.
		this.tintColor = tint;
	}

	public void assignTintColor(Color tint)
	{
		this.tintColor = tint;
		repaint();
	}

	public void assignDarkness(int darkness)
	{
		tintColor = new Color(0, 0, 0, darkness);
		repaint();
	}

	public void assignColor(Color color, int alpha)
	{
		tintColor = D20LF.C.withAlpha(color, alpha);
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		if (null != tintColor)
		{
			Dimension dim = getSize();

			g.setColor(this.tintColor);
			g.fillRect(0, 0, dim.width, dim.height);
		}
	}
}
