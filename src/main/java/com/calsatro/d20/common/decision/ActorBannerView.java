/*
 * Builds a one-line banner for an actor: its image as a 50x50 button on the left and its name in a
 * 24-point label beside it. When the actor wraps a creature in play, the button also gets a hand
 * cursor, an action that demands that creature, and a tooltip if the app shows tooltips. The
 * creature's UIN is kept so the button can paint it over the image while the app's creature-ID
 * display is on.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class ActorBannerView extends JComponent {

	private final AbstractApp app;
	/**
	 * Stays 0 unless the actor wraps a non-null creature, in which case the button paints 0
	 * whenever IDs are shown.
	 */
	private long creatureUIN;

	public static final int W = 50;

	public ActorBannerView(AbstractApp app, long creatureID) {
		// Looks the creature up by ID and wraps it, so this path always enters the instanceof
		// branch of the main constructor.
		this(app, new D20Actor_AbstractCreatureInPlay(app.accessCreature(creatureID)));
	}

	public ActorBannerView(AbstractApp app, D20Actor actor) {

		this.app = app;

		this.creatureUIN = 0;
		ImageProvider ip = app.accessImageProvider();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		AbstractCreatureInPlay creature = null;
		if (actor instanceof D20Actor_AbstractCreatureInPlay) {
			D20Actor_AbstractCreatureInPlay actorCIP = (D20Actor_AbstractCreatureInPlay) actor;
			creature = actorCIP.accessCreature();
			if (null != creature)
				creatureUIN = creature.getUIN();
		}
		JButton b = createButton(actor.declareImage(ip), creature);

		setLayout(new BorderLayout(8, 0));
		add(b, BorderLayout.WEST);
		add(D20LF.L.labelCommon(actor.declareName(), SwingConstants.LEFT, 24));
	}

	private JButton createButton(AbstractApp app, Image ii, AbstractCreatureInPlay cre, Dimension f, ImageObserver jc) {
		JButton button = new CreatureButton(IconFactory.newImageIcon(ii, f, jc));

		if (cre != null) {
			button.setCursor(new Cursor(Cursor.HAND_CURSOR));

			if (null != cre) {
				button.addActionListener(new DemandCreatureAction(app, cre));

				if (this.app.showTooltips()) {
					button.setToolTipText(cre.declareTooltip(app));
				}
			}
		}

		return button;
	}

	private JButton createButton(Image ii, AbstractCreatureInPlay cre) {
		// Every banner button uses ICON_SIZE and this component as the image observer for the
		// scaled icon.
		return createButton(this.app, ii, cre, ICON_SIZE, this);
	}

	private static final Dimension ICON_SIZE = new Dimension(50, 50);

	private class CreatureButton extends JButton {
		private CreatureButton(Icon image) {
			super(image);
			setMargin(new Insets(0, 0, 0, 0));
			setBorder(null);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Dimension d = getSize();

			Graphics2D g2 = (Graphics2D) g;

			if (ActorBannerView.this.app.isCreatureIDShowing()) {
				// Reads creatureUIN at paint time and draws it across the whole button, passing
				// half the height (25 for a 50-pixel button).
				D20LF.FX.paintMessageOverAlpha(g2, Long.toString(ActorBannerView.this.creatureUIN), new Rectangle(0, 0, d.width, d.height), d.height / 2);
			}
		}
	}
}
