/*
 * Shows one creature as a clickable 32x32 icon label with the creature's tooltip. When the app is
 * set to show creature IDs, it also paints the creature's UIN over the image. Clicks go to the
 * action built by the Provider, and only the UIN is kept from the creature after construction.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public final class TargetedCreature extends JLabel
{
	private final Provider provider;
	/**
	 * Kept so the ID can be painted on each repaint without holding the creature.
	 */
	private final long uin;

	public TargetedCreature(AbstractCreatureInPlay play, Provider provider_)
	{
		super(IconFactory.newImageIcon(provider_.peekApp().accessImageProvider().getCreatureImage(play.getImageID()), new Dimension(32, 32), D20LF.OBS));
		
		this.provider = provider_;
		this.uin = play.getUIN();
		
		setToolTipText(play.declareTooltip(provider.peekApp()));
		setFocusable(false);

		new ButtonMimicAdapter(this, provider.buildPressAction());
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		Dimension size = getSize();
		Graphics2D g2 = (Graphics2D)g;
		
		AbstractApp app = this.provider.peekApp();
		// Checked on every paint, so turning ID display on or off takes effect at the next
		// repaint; the last argument is half the height, 16 for a 32-pixel-high label.
		if(app.isCreatureIDShowing())
			D20LF.FX.paintMessageOverAlpha(g2,Long.toString(this.uin),new Rectangle(0,0,size.width,size.height),size.height/2);
	}

	public interface Provider
	{
		AbstractApp peekApp();
		ActionListener buildPressAction();
	}
}
