/*
 * Shows two actors stacked in two equal grid cells with a 10-pixel gap, and paints a small black
 * downward arrow and a caption near the vertical middle. The caption is held in a label that is
 * never added to the component, so paintComponent draws its text by hand using the size that
 * assignActors gives it.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.ActorReference;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CardRow_RowVsRow extends JComponent {

	private final CardRow_Actor actorTop, actorBottom;

	private final JLabel versusLabel;

	public CardRow_RowVsRow(AbstractApp app) {
		actorTop = new CardRow_Actor(app);
		actorBottom = new CardRow_Actor(app);
		versusLabel = D20LF.L.labelCommon("", SwingConstants.LEFT, 18);

		setLayout(new GridLayout(2, 1, 0, 10));
		add(actorTop);
		add(actorBottom);
	}

	public final void assignActors(ActorReference top, ActorReference bottom, String vs) {
		actorTop.assignActor(top);
		actorBottom.assignActor(bottom);
		versusLabel.setText(vs);
		// The label has no parent to lay it out, so without this its width stays 0 and the
		// caption's x position in paintComponent would ignore the text length.
		versusLabel.setSize(versusLabel.getPreferredSize());
	}

	@Override
	protected final void paintComponent(Graphics g) {
		Dimension size = getSize();
		// The arrow is drawn in a 20 by 10 box: a shaft from x 8 to 12 over y 0 to 5, then a head
		// from x 6 to 14 narrowing to the tip at (10, 10).
		int middle = 10, width = middle * 2;
		int xA = (int) (width * 0.4);
		int xB = (int) (width * 0.3);
		int xC = (int) (width * 0.5);
		int xD = (int) (width * 0.7);
		int xE = (int) (width * 0.6);
		int y0 = 0;
		int y1 = middle;
		int y2 = (int) (middle * 0.55);
		final int[] xs = { xA, xA, xB, xC, xD, xE, xE, xA };
		final int[] ys = { y0, y2, y2, y1, y2, y2, y0, y0 };
		// Centres the arrow vertically and shifts it right by about a quarter of the height; with
		// height 100 the shift is (17, 45).
		int diffX = ((size.height / 4) - (width / 2)) + 2;
		int diffY = (size.height / 2) - (middle / 2);
		for (int i = 0; i < xs.length; i++) {
			xs[i] += diffX;
			ys[i] += diffY;
		}
		Polygon arrow = new Polygon(xs, ys, xs.length);
		Graphics2D graphics = (Graphics2D) g;
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setColor(Color.BLACK);
		graphics.setStroke(new BasicStroke(1));
		graphics.fill(arrow);
		JAdvImageFactory.paintLabel(graphics, 64 + (this.versusLabel.getSize().width / 2), (size.height / 2) - 2, this.versusLabel.getText(), this.versusLabel.getFont(), this.versusLabel.getForeground());
	}
}
