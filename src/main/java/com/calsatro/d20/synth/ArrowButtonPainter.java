/*
 * Draws the arrow of a Synth arrow button as an image taken from the style. The image is picked by
 * arrow direction and by the button's current state. paintArrowButtonForeground asks
 * selectArrowImage for the image, and that method passes the direction on to one of four helpers.
 * Each helper reads the component state and looks up a style icon under a key made of the
 * direction and a state suffix. The image is placed against the button's right edge and centred
 * vertically, using the button's own size rather than the painted rectangle passed in.
 */
package com.calsatro.d20.synth;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;
import javax.swing.plaf.synth.SynthUI;

public class ArrowButtonPainter extends SynthPainter {

	@Override
	public void paintArrowButtonForeground(SynthContext context, Graphics g, int x, int y, int width, int height,
			int direction) {
		Graphics2D g2 = (Graphics2D) g;
		// The context's component is cast to JButton, so this painter must only be bound to arrow
		// buttons that are JButtons.
		JButton jb = (JButton) context.getComponent();
		int w = jb.getWidth();
		final Image arrowImg = selectArrowImage(context, direction);
		int iw = arrowImg.getWidth(null);
		int ih = arrowImg.getHeight(null);

		// Example: a 20x16 button and a 7x4 image put the image at (13, 6). The x, y, width and
		// height arguments take no part.
		g2.drawImage(arrowImg, 
				jb.getWidth() - iw,
				(jb.getHeight() - ih) / 2, null);
	}

	private Image selectArrowImage(SynthContext context, int direction) {
		// SwingUtilities implements SwingConstants, so its EAST and WEST are the same constants.
		// Any direction other than the four falls through to the south image.
		switch (direction) {
		case SwingConstants.NORTH:
			return northArrowImage(context);
		case SwingUtilities.EAST:
			return eastArrowImage(context);
		case SwingConstants.SOUTH:
			return southArrowImage(context);
		case SwingUtilities.WEST:
			return westArrowImage(context);
		}
		return southArrowImage(context);
	}

	private Image southArrowImage(SynthContext context) {
		// The checks run in a fixed order, so hover wins over disabled and pressed: if both
		// mouse-over and pressed bits are set, the hover image is shown. Each style icon must be
		// an ImageIcon, or the cast fails.
		final int state = context.getComponentState();
		if (SynthUtil.hasState(state, SynthUI.MOUSE_OVER)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"southIconHover")).getImage();
		} else if (SynthUtil.hasState(state, SynthUI.DISABLED)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"southIconDisabled")).getImage();
		} else if (SynthUtil.hasState(state, SynthUI.PRESSED)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"southIconPressed")).getImage();
		} else {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"southIconNormal")).getImage();
		}
	}

	private Image northArrowImage(SynthContext context) {
		final int state = context.getComponentState();
		if (SynthUtil.hasState(state, SynthUI.MOUSE_OVER)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"northIconHover")).getImage();
		} else if (SynthUtil.hasState(state, SynthUI.DISABLED)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"northIconDisabled")).getImage();
		} else if (SynthUtil.hasState(state, SynthUI.PRESSED)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"northIconPressed")).getImage();
		} else {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"northIconNormal")).getImage();
		}
	}

	private Image eastArrowImage(SynthContext context) {
		final int state = context.getComponentState();
		if (SynthUtil.hasState(state, SynthUI.MOUSE_OVER)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"eastIconHover")).getImage();
		} else if (SynthUtil.hasState(state, SynthUI.DISABLED)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"eastIconDisabled")).getImage();
		} else if (SynthUtil.hasState(state, SynthUI.PRESSED)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"eastIconPressed")).getImage();
		} else {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"eastIconNormal")).getImage();
		}
	}

	private Image westArrowImage(SynthContext context) {
		final int state = context.getComponentState();
		if (SynthUtil.hasState(state, SynthUI.MOUSE_OVER)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"westIconHover")).getImage();
		} else if (SynthUtil.hasState(state, SynthUI.DISABLED)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"westIconDisabled")).getImage();
		} else if (SynthUtil.hasState(state, SynthUI.PRESSED)) {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"westIconPressed")).getImage();
		} else {
			return ((ImageIcon) context.getStyle().getIcon(context,
					"westIconNormal")).getImage();
		}
	}

}
