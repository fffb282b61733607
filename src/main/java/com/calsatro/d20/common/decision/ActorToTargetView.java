/*
 * Stacks up to three rows vertically to show who acts on whom: the actor's 32x32 image and name,
 * then, if an action is given, a drawn downward arrow with the action text, then, if a target is
 * given, the target's image and name. Actor and target images become buttons; when they stand for
 * a creature in play, clicking demands that creature and an optional tooltip describes it. The
 * shorter constructors pass null for the action and target, which leaves those rows out.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ActorToTargetView extends JComponent {

	private static final Dimension ICON_SIZE = new Dimension(32, 32);
	private static final Dimension ARROW_SIZE = new Dimension(32, 16);

	private final AbstractApp app;

	public ActorToTargetView(AbstractApp app, long creatureID) {
		// Wraps the creature found for this ID as the actor, with no action or target row.
		this(app, new D20Actor_AbstractCreatureInPlay(app.accessCreature(creatureID)));
	}

	public ActorToTargetView(AbstractApp app, D20Actor actor) {
		this(app, actor, null);
	}

	public ActorToTargetView(AbstractApp app, D20Actor actor, String action) {
		this(app, actor, action, null);
	}

	public ActorToTargetView(AbstractApp app, D20Actor actor, String action, Target_Abstract target) {

		this.app = app;
		ImageProvider ip = app.accessImageProvider();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		AbstractCreatureInPlay creature = null;
		if (actor instanceof D20Actor_AbstractCreatureInPlay) {
			D20Actor_AbstractCreatureInPlay actorCIP = (D20Actor_AbstractCreatureInPlay) actor;
			creature = actorCIP.accessCreature();
		}
		add(createRow(createButton(actor.declareImage(ip), creature), actor.declareName(), ICON_SIZE, 22));

		if (null != action)
			add(createRow(createArrow(), action, ARROW_SIZE, 16));

		if (null != target) {
			AbstractCreatureInPlay targetCIP = null;
			// Only creature-in-play targets get a clickable button; other targets show their image
			// on a plain button with no action.
			if (target instanceof Target_CreatureInPlay) {
				targetCIP = ((Target_CreatureInPlay) target).accessTarget();
			}
			add(createRow(createButton(target.declareImage(ip), targetCIP), target.declareName(), ICON_SIZE, 22));
		}
	}

	private JButton createButton(Image ii, AbstractCreatureInPlay cre) {
		JButton button = new JButton(scaleIcon(ii, ICON_SIZE));
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(null);

		if (cre != null) {
			button.setCursor(new Cursor(Cursor.HAND_CURSOR));

			button.addActionListener(new DemandCreatureAction(this.app, cre));

			if (this.app.showTooltips()) {
				button.setToolTipText(cre.declareTooltip(this.app));
			}
		}

		return button;
	}

	private Image createArrow() {
		int w = ARROW_SIZE.width;
		int h = ARROW_SIZE.height;

		// For the 32x16 arrow these truncate to 9, 14, 16, 17 and 22, so the shaft spans x 14 to
		// 17 and the head spreads from 9 to 22 with its point at 16.
		int xHeadLeft = (int) (w * 0.30);
		int xShaftLeft = (int) (w * 0.45);
		int xPoint = (int) (w * 0.50);
		int xShaftRight = (int) (w * 0.55);
		int xHeadRight = (int) (w * 0.70);

		int yTop = 0;
		// (15 * 0.60) truncates to 9, so the shaft runs from y 0 to 9 and the head from 9 to the
		// bottom row 15; using h - 1 keeps the outline inside the image.
		int yShoulder = (int) ((h - 1) * 0.60);
		int yBottom = h - 1;

		// Traces down the left of the shaft, out to the left head corner, to the point, back to
		// the right head corner and up the shaft; the last point repeats the first to close the
		// outline.
		int[] xs = new int[]{xShaftLeft, xShaftLeft, xHeadLeft, xPoint, xHeadRight, xShaftRight, xShaftRight, xShaftLeft};
		int[] ys = new int[]{yTop, yShoulder, yShoulder, yBottom, yShoulder, yShoulder, yTop, yTop};

		Polygon p = new Polygon(xs, ys, xs.length);

		BufferedImage bi = JAdvImageFactory.newImageARGB(ARROW_SIZE.width, ARROW_SIZE.height);

		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setColor(Color.GRAY);
		g2.setStroke(new BasicStroke(1f));
		// Draws only a one-pixel gray outline; the polygon is not filled.
		g2.draw(p);

		return bi;
	}

	private JComponent createRow(JComponent image, String action, Dimension f, float fontSize) {
		JPanel row = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		row.add(image, BorderLayout.WEST);
		row.add(D20LF.F.goBold(D20LF.L.label(action, SwingConstants.CENTER, D20LF.F.common(fontSize))), BorderLayout.CENTER);
		return row;
	}

	/**
	 * An int font size picks this overload for raw images, which wraps the image in a label and
	 * then reaches the JComponent overload by widening to float; button rows call that overload
	 * directly.
	 */
	private JComponent createRow(Image ii, String action, Dimension f, int fontSize) {
		JLabel imageC = new JLabel(scaleIcon(ii, f));
		return createRow(imageC, action, f, fontSize);
	}

	private ImageIcon scaleIcon(Image image, Dimension size) {
		return IconFactory.newImageIcon(image, size, this);
	}
}
