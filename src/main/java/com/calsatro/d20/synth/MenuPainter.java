/*
 * Paints menus, menu items and popups for a Synth look. Popup and separator backgrounds get a
 * vertical gradient, item backgrounds get a stretched hover image, and borders get one-pixel
 * outlines. Colours and the hover image come from the context's style under the CKey names, with
 * CDefault hex strings as fallbacks. Plain menu items that are part of the open menu path, as
 * reported by the default MenuSelectionManager, keep the hover image.
 */
package com.calsatro.d20.synth;

import com.calsatro.d20.LAF;
import com.calsatro.d20.laf.HorizontalLineArea;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;
import javax.swing.plaf.synth.SynthUI;

public class MenuPainter extends SynthPainter {
	
	private interface CKey {
		String
		BORDER = "border",
		BACKGROUND = "background",
		
		BACKGROUND_GRADIENT_START = "backgroundGradientStart",
		BACKGROUND_GRADIENT_END = "backgroundGradientEnd",
		
		ROLLOVER_IMAGE = "hoverImage";
	}
	
	/**
	 * Hex RGB strings parsed by SynthUtil.resolveColor. The hover image has no fallback here.
	 */
	private interface CDefault {
		String
		BORDER = "666666",
		BACKGROUND = "FFFBFF",
		
		BACKGROUND_GRADIENT_START ="95C2ED",
		BACKGROUND_GRADIENT_END = "C2DFFA";
	}
	
	private static boolean isInSelectedPath( Component component ) {
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		// Compared by identity, so only the very component in the current selection path matches.
		// An empty path yields false.
		for( MenuElement mElement : path )
			if( mElement == component )
				return true;
		return false;
	}
	
	/**
	 * Static, so one gradient is shared by every MenuPainter. It is rebuilt whenever the painted
	 * area's vertical extent differs from the one it was sized for.
	 */
	private static GradientPaint gradientPaint;
	
	private static void paintGradientBackground( SynthContext context, Graphics g, int x, int y, int width, int height ) {
		gradientPaint = SynthUtil.verticalGradient(gradientPaint, context, x, y, height,
				CKey.BACKGROUND_GRADIENT_START, CDefault.BACKGROUND_GRADIENT_START, CKey.BACKGROUND_GRADIENT_END, CDefault.BACKGROUND_GRADIENT_END);
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(gradientPaint);
	    g2.fillRect(x, y, width, height);
	    g2.setPaint(null);
	}
	
	private static void paintHoverImage( SynthContext context, Graphics g, int x, int y, int width, int height ) {
		// The style icon must be an ImageIcon. It is scaled to fill the whole given rectangle.
		ImageIcon icon = (ImageIcon)context.getStyle().getIcon(context, CKey.ROLLOVER_IMAGE);
		Graphics2D g2 = (Graphics2D)g;
		g2.drawImage(icon.getImage(), x, y, width, height, null);
	}
	
	@Override
	public void paintMenuItemBackground( SynthContext context, Graphics g, int x, int y, int width, int height ) {
		// Plain menu items keep the hover look while they are in the open path, whereas the check
		// box and radio variants below only test the mouse.
		if( SynthUtil.hasState(context.getComponentState(), SynthUI.MOUSE_OVER) || isInSelectedPath(context.getComponent()) )
			paintHoverImage(context, g, x, y, width, height);
	}
	
	@Override
	public void paintMenuBorder( SynthContext context, Graphics g, int x, int y, int width, int height ) {
		// A fixed colour, not read from the style as the popup border is.
		g.setColor(Color.BLUE );
		// drawRect covers width + 1 by height + 1 pixels, so one is subtracted to keep the outline
		// inside the bounds.
		g.drawRect(x, y, width - 1, height - 1);
	}
	
	@Override
	public void paintPopupMenuBorder(SynthContext context,
            Graphics g, int x, int y,
            int width, int height) {
		g.setColor(SynthUtil.resolveColor(context, CKey.BORDER, CDefault.BORDER));
		g.drawRect(x, y, width - 1, height - 1);
	}
	
	@Override
	public void paintPopupMenuBackground(SynthContext context, Graphics g, int x, int y, int width, int height) {
		paintGradientBackground(context, g, x, y, width, height);
	}
	
	@Override
	public void paintCheckBoxMenuItemBackground( SynthContext context, Graphics g, int x, int y, int width, int height ) {
		if( SynthUtil.hasState(context.getComponentState(), SynthUI.MOUSE_OVER))
			paintHoverImage(context, g, x, y, width, height);
	}
	
	@Override
	public void paintRadioButtonMenuItemBackground( SynthContext context, Graphics g, int x, int y, int width, int height ) {
		if( SynthUtil.hasState(context.getComponentState(), SynthUI.MOUSE_OVER))
			paintHoverImage(context, g, x, y, width, height);
	}
	
	/**
	 * One divider per painter, moved to each separator's bounds before it is painted.
	 */
	private final HorizontalLineArea divider = LAF.Area.horizontalDivider();
	
	@Override
	public void paintSeparatorBackground( SynthContext context, Graphics g, int x, int y, int width, int height ) {
		// The gradient is filled first, so the divider is drawn over it rather than covered.
		paintGradientBackground(context, g, x, y, width, height);
		divider.setBounds(x, y, width, height);
		divider.paint(g);
	}
}
