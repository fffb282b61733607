/*
 * Paints a tabbed pane using a fixed tab strip height, outline lines in the pane's foreground
 * colour, and nine-slice tab images from the style. The background painter works out the content
 * area beside the strip, fills it and outlines three sides. The tab area draws the edge line next
 * to the content, and each tab stretches a style image chosen by placement and state.
 */
package com.calsatro.d20.synth;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;
import javax.swing.plaf.synth.SynthUI;

import sun.swing.plaf.synth.Paint9Painter;
import sun.swing.plaf.synth.Paint9Painter.PaintType;

public class TabbedPanePainter extends SynthPainter {

	private final Paint9Painter paint9Painter = new Paint9Painter(30);

	@Override
	public void paintTabbedPaneBackground(SynthContext context, Graphics g,
			int x, int y, int w, int h) {
		JTabbedPane tabPane = (JTabbedPane) context.getComponent();
		Rectangle contentRect = computeContentRect(x, y, w, h, tabPane);
		// Fill in background
		g.setColor(tabPane.getBackground());
		g.fillRect(contentRect.x, contentRect.y, contentRect.width,
				contentRect.height);

		g.setColor(tabPane.getForeground());
		final int r = x + w - 1;
		final int b = contentRect.y + contentRect.height - 1;
		g.drawLine(x, contentRect.y, x, b);
		g.drawLine(r, contentRect.y, r, b);
		g.drawLine(x, b, r, b);
	}

	private static Rectangle computeContentRect(int x, int y, int w, int h,
			JTabbedPane tabPane) {
		// Example: x=0, y=0, w=200, h=100 with tabs on top gives the content rectangle (1, 22,
		// 197, 75). With tabs at the bottom it is (1, 1, 197, 75).
		final int tabHeight = 22;
		return tabPane.getTabPlacement() == SwingConstants.BOTTOM ? new Rectangle(
				x + 1, y + 1, w - 3, h - tabHeight - 3) : new Rectangle(x + 1,
				y + tabHeight, w - 3, h - tabHeight - 3);
	}

	@Override
	public void paintTabbedPaneTabAreaBackground(SynthContext context,
			Graphics g, int x, int y, int w, int h, int placement) {
		g.setColor(context.getComponent().getForeground());
		// The line sits on the tab area's edge that faces the content: its top row for bottom
		// tabs, else its last row.
		int y2 = placement == SwingConstants.BOTTOM ? y : y + h - 1;
		g.drawLine(x - 1, y2, x + w + 1, y2);
	}

	@Override
	public void paintTabbedPaneTabBackground(SynthContext context, Graphics g,
			int x, int y, int w, int h, int tabIndex, int placement) {
		String paintKey;
		int state = context.getComponentState();
		// Selected is tested before disabled, so a tab with both flags uses the active image.
		if (placement == SwingConstants.BOTTOM) {
			if (SynthUtil.hasState(state, SynthUI.SELECTED)) {
				paintKey = "tabActiveBottom";
			} else if (SynthUtil.hasState(state, SynthUI.DISABLED)) {
				paintKey = "tabDisabledBottom";
			} else {
				paintKey = "tabInactiveBottom";
			}
		} else {
			if (SynthUtil.hasState(state, SynthUI.SELECTED)) {
				paintKey = "tabActive";
			} else if (SynthUtil.hasState(state, SynthUI.DISABLED)) {
				paintKey = "tabDisabled";
			} else {
				paintKey = "tabInactive";
			}
		}
		Icon tab = context.getStyle().getIcon(context, paintKey);
		// The same insets serve as source and destination, so the corners keep their size and the
		// rest is stretched. The style icon must be an ImageIcon.
		Insets middle = new Insets(4, 6, 4, 6);
		paint9Painter.paint(context.getComponent(), g, x, y, w, h, ((ImageIcon)tab).getImage(),
				middle, middle, PaintType.PAINT9_STRETCH, Paint9Painter.PAINT_ALL);
	}

}
