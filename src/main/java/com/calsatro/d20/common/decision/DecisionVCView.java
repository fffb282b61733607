/*
 * A tinted, outlined panel frames a decision: optional north and south strips each get a
 * separating line, and the decision's body wrapper fills the centre.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20TintPanel;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class DecisionVCView extends D20TintPanel {
	private DecisionVC vc;

	DecisionVCView(DecisionVC vc, JComponent buildContent_NorthWithLine, JComponent buildContent_SouthWithLine) {
		super(D20LF.C.Decision.whiteTint());
		this.vc = vc;

		// Two pixels of inner padding are kept on a side only when that side has no strip. For
		// example, a north strip with no south strip gives top 0, left 2, bottom 2, right 2.
		int northSpacing = 2;
		if (null != buildContent_NorthWithLine) {
			this.add(D20PanelFactory.buildContent_NorthWithLine(buildContent_NorthWithLine), BorderLayout.NORTH);
			northSpacing = 0;
		}


		this.add(vc.buildContent_BodyWrapper(), BorderLayout.CENTER);

		int southSpacing = 2;
		if (null != buildContent_SouthWithLine) {
			this.add(D20PanelFactory.buildContent_SouthWithLine(buildContent_SouthWithLine), BorderLayout.SOUTH);
			southSpacing = 0;
		}

		this.setBorder(BorderFactory.createCompoundBorder(D20LF.Brdr.outline(),
				BorderFactory.createEmptyBorder(northSpacing, 2, southSpacing, 2)));
	}

	/**
	 * Antialiasing is switched on before the tint panel paints, so its drawing is smoothed.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		super.paintComponent(g2);
	}

	final DecisionVC accessDecision() {
		return this.vc;
	}
}
