/*
 * A JLabel that paints its own text with a strikethrough while struck, which is the default, and
 * the text is non-empty. It places the icon and text according to the horizontal alignment and the
 * component orientation. Otherwise it uses normal label painting. setStruck repaints, so the
 * change shows at once.
 */
package com.calsatro.d20.common.lf;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class D20StrikeLabel extends JLabel
{
	private boolean struck = true;

	public D20StrikeLabel()
	{
	}

	public D20StrikeLabel(String text)
	{
		super(text);
	}

	public D20StrikeLabel(String text, int horizontalAlignment)
	{
		super(text, horizontalAlignment);
	}

	public D20StrikeLabel(String text, Icon icon, int horizontalAlignment)
	{
		super(text, icon, horizontalAlignment);
	}

	public boolean isStruck()
	{
		return struck;
	}

	public void setStruck(boolean struck)
	{
		this.struck = struck;
		repaint();
	}

	public void paintComponent(Graphics g)
	{
		String text = getText();

		if(struck && (null != text && text.length() > 0))
		{
			Dimension dim = getSize();

			Graphics2D g2d = (Graphics2D) g;

			// The background is filled by hand only when the label is opaque, because superclass
			// painting is skipped in this branch.
			if(isOpaque())
			{
				g2d.setColor(getBackground());
				g2d.fillRect(0, 0, dim.width, dim.height);
			}

			Font font = getFont();
			AttributedString as = new AttributedString(text);
			as.addAttribute(TextAttribute.FONT, font);
			as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, 0, text.length());
			FontMetrics fm = g2d.getFontMetrics();
			int strLength = fm.stringWidth(text);
			// An icon is painted before the text, the icon-text gap apart.
			Icon icon = getIcon();
			int iconWidth = null != icon ? icon.getIconWidth() + getIconTextGap() : 0;
			Insets insets = getInsets();
			int x = insets.left;
			int align = getHorizontalAlignment();
			boolean ltr = getComponentOrientation().isLeftToRight();
			if(align == SwingConstants.CENTER)
			{
				// For example, width 100, insets of 2 on each side, a 16-pixel icon with a gap of
				// 4, and text 50 wide give x = 2 + (100-2-2-20-50)/2 = 15.
				x = insets.left + (dim.width - insets.left - insets.right - iconWidth - strLength) / 2;
			}
			else if(align == SwingConstants.RIGHT || (align == SwingConstants.TRAILING && ltr)
					|| (align == SwingConstants.LEADING && !ltr))
			{
				// RIGHT, TRAILING in left-to-right layouts and LEADING in right-to-left layouts
				// all align to the right edge; any other value keeps the left inset.
				x = dim.width - insets.right - iconWidth - strLength;
			}
			if(null != icon)
			{
				// The icon is drawn at the top inset; vertical alignment is not applied.
				icon.paintIcon(this, g2d, x, insets.top);
				x += iconWidth;
			}
			// A translated copy puts the origin at the text start, so the string is drawn at
			// ascent below the top inset. The copy is disposed after use.
			g2d = (Graphics2D) g2d.create(x, insets.top, dim.width, dim.height);


			g2d.setColor(getForeground());
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.drawString(as.getIterator(), fm.getLeading(), fm.getAscent());
			g2d.dispose();
		}
		else
		{
			super.paintComponent(g);
		}
	}
}
