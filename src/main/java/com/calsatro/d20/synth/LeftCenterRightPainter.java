package com.calsatro.d20.synth;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class LeftCenterRightPainter extends SynthPainter {

	public static final String NAME_LEFT = "HeaderLeft", NAME_RIGHT = "HeaderRight";

	private static final String LEFT_ICON_KEY = NAME_LEFT + ".icon", CENTER_ICON_KEY = "HeaderCenter.icon",
			RIGHT_ICON_KEY = NAME_RIGHT + ".icon";

	/**
	 * Draws the left and right caps at their natural size, then tiles the centre icon between
	 * them. Any of the three icons may be missing.
	 */
	@Override
	public void paintPanelBackground(SynthContext context, Graphics g, int x, int y, int width, int height) {
		JComponent component = context.getComponent();

		int startX_paintCenter = 0, lastX_paintCenter = x + width;

		Icon iconLeft = context.getStyle().getIcon(context, LEFT_ICON_KEY);
		if (null != iconLeft) {
			Dimension leftSize = new Dimension(iconLeft.getIconWidth(), iconLeft.getIconHeight());
			iconLeft.paintIcon(component, g, x, y + (height - leftSize.height) / 2);

			startX_paintCenter += leftSize.width;
		}

		Icon iconRight = context.getStyle().getIcon(context, RIGHT_ICON_KEY);
		if (null != iconRight) {
			Dimension rightSize = new Dimension(iconRight.getIconWidth(), iconRight.getIconHeight());
			// Example: x=0, width=100, right icon 12 wide gives lastX 88, and the right icon is
			// drawn from 88.
			lastX_paintCenter -= rightSize.width;
			iconRight.paintIcon(component, g, lastX_paintCenter, y + (height - rightSize.height) / 2);
		}

		Icon iconCenter = context.getStyle().getIcon(context, CENTER_ICON_KEY);
		if (null != iconCenter) {
			Dimension centerSize = new Dimension(iconCenter.getIconWidth(), iconCenter.getIconHeight());

			int centerY = y + (height - centerSize.height) / 2;

			// The clip stops the last centre tile from drawing over the right cap. It is applied to
			// a copy of the Graphics, within any clip the Graphics already had.
			Graphics centerG = g.create();
			centerG.clipRect(x, y, lastX_paintCenter - x, height);

			for (int centerX = startX_paintCenter; centerX <= lastX_paintCenter; centerX += centerSize.width) {
				iconCenter.paintIcon(component, centerG, centerX, centerY);
			}
			centerG.dispose();
		}
	}
}
