/*
 * Shared look-and-feel helpers for the marketplace. They load PNG icons from an images folder
 * relative to this class and build animated blocker views. They also supply the marketplace
 * colors, fonts, painted filler areas and pre-styled labels. A missing or unreadable icon gives a
 * fallback image of a set size rather than an error.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.ClearPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class MarketLAF
{
	public static URL pngURL(String name)
	{
		// The path is resolved relative to this class's package, so a name N maps to images/N.png
		// there; a missing resource yields null.
		String path = "images/" + name + ".png";

		return MarketLAF.class.getResource(path);
	}

	public static class BlockingMessageLogic extends BlockerControl
	{
		public BlockingMessageLogic(String msg, BlockerView blocker)
		{
			super(BlockingMessageLogic.class.getName(), msg, blocker, false);
			startThread();
		}

		@Override
		protected void work()
		{
			// The work is only a pause of 3000, so the message stays on the blocker for that
			// pause.
			SwingSafe.providePause(3000L);
		}
	}
	
	public static class Icon
	{
		public static final String D20PRO_COIN_SHADOW_20X20 = "d20pro-coin-shadow-20x20";

		public static ImageIcon png(String name)
		{
			// Uses a 2x2 fallback image when the icon cannot be loaded.
			return png(name, new Dimension(2,2));
		}

		public static ImageIcon png(String name, Dimension fallbackSize)
		{
			URL url = pngURL(name);
			ImageIcon icon = null;
			if (null != url)
				icon = new ImageIcon(url);

			// A resource that exists but does not decode reports a non-positive size, so it takes
			// the same fallback as a missing one.
			if (null == icon || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
			{
				LoggingManager.warn(MarketLAF.class, "No icon found: " + url);
				return new ImageIcon(JAdvImageFactory.newImageARGB(fallbackSize.width, fallbackSize.height));
			}

			return icon;
		}
	}
	
	public static class Area
	{
		public static BlockerView blocker(JComponent target)
		{
			BlockerView blocker = D20LF.Spcl.blocker(target);
			blocker.setAnimated(true);
			return blocker;
		}

		public static class GapArea extends JComponent
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);

				Dimension size = getSize();

				// Fills a 2-pixel band starting at the vertical midpoint, so a height of 30 fills
				// rows 15 and 16.
				int mid = size.height / 2;

				g.setColor(new Color(7, 55, 99));
				g.fillRect(0, mid, size.width, 2);
			}
		}

		public static class BarGradientArea extends ClearPanel
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				// Painting on a copy keeps the gradient paint from leaking into the caller's
				// Graphics; the copy is disposed afterwards.
				Graphics2D g2d = (Graphics2D)g.create();

				final int right = this.getWidth();
				g2d.setPaint(new GradientPaint(0, 0, Clr.LIVEBAR_BG_DARK, right, 0, Clr.LIVEBAR_BG_LIGHT));
				g2d.fillRect(0, 0, right, getHeight());

				if (null != g2d)
					g2d.dispose();

			}
		}
	}

	public static class Clr
	{
		public static final Color D20_AMBER = new Color(0x77, 0x11, 0x00);
		public static final Color D20_BLUE = new Color(0x24, 0x68, 0xA1);
		public static final Color D20_GARNETT = new Color(0x7E, 0x21, 0x0F);
		public static final Color LIVEBAR_BG_DARK = new Color(9, 42, 69, 250);
		public static final Color LIVEBAR_BG_LIGHT = new Color(11, 74, 122, 250);

		public static Color bg()
		{
			return new Color(255, 244, 204);
		}

		/**
		 * @return Background color for the slave view header
		 */
		public static Color slaveHeaderBG()
		{
			return new Color(220, 211, 178);
		}
	}

	public static class Fnt
	{
		public static Font normal()
		{
			return normal(12); // Default if unspecified
		}

		public static Font normal(int s)
		{
			return D20LF.F.common(s);
		}
	}

	public static class Lbl
	{
		public static JTextArea title()
		{
			JTextArea area = new JTextArea();
			area.setRows(2);
			area.setColumns(15);
			area.setEditable(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			area.setFont(Fnt.normal(22));
			area.setForeground(new Color(102, 0, 0));
			area.setOpaque(false);
			return area;
		}

		public static JLabel publisher()
		{
			JLabel lbl = new JLabel("", JLabel.LEFT);
			lbl.setFont(Fnt.normal(12).deriveFont(Font.ITALIC));
			lbl.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
			return lbl;
		}

		public static JLabel version()
		{
			JLabel lbl = new JLabel("", JLabel.CENTER);
			lbl.setFont(Fnt.normal(12));
			return lbl;
		}

		public static final class PriceLabel extends JLabel
		{
			/**
			 * Both icons load once, when the class initializes, and are shared by every price
			 * label.
			 */
			private static final ImageIcon coinIcon = Icon.png(Icon.D20PRO_COIN_SHADOW_20X20);
			private static final ImageIcon disabledCoinIcon = SwingLibrary.disabledIcon(coinIcon);

			public PriceLabel()
			{
				super("0000", coinIcon, SwingConstants.LEFT);

				setFont(Fnt.normal(18).deriveFont(Font.BOLD));

				setForeground(Color.white);
			}

			/**
			 * Available prices use the coin icon and amber text; unavailable ones use the disabled
			 * coin and dark gray. Either state replaces the white text set at construction.
			 */
			public void setAvailable(boolean avail)
			{
				setIcon(avail ? coinIcon : disabledCoinIcon);
				setForeground(avail ? Clr.D20_AMBER : Color.DARK_GRAY);
			}
		}
	}
}
