/*
 * Abstract OK/Cancel panel in the D20 style, with hovering switched on. Its window content places
 * this panel in a bordered clear wrapper on a background padded by 4, with the OK/Cancel row
 * below. Errors go to `D20OKReadyPanel.handleError`.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class D20OKCancelReadyPanel extends MGOKCancelReadyPanel {

	public D20OKCancelReadyPanel() {
		super();
		setHovering(true);
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		JComponent centerWrapper = PanelFactory.newClearPanel();
		centerWrapper.setBorder(getBorderContent());
		centerWrapper.add(this, "Center");

		JPanel bg = LAF.Area.Background.one();
		// The 4-pixel vertical gap separates the content from the button row below it.
		bg.setLayout(new BorderLayout(0, 4));
		bg.setBorder(D20LF.Brdr.padded(4));
		bg.add(centerWrapper, "Center");
		Component south = buildContentOKCancel();
		bg.add(south, "South");
		return bg;
	}

	@Override
	protected int declareGapBetweenOKAndCancel() {
		return 12;
	}

	@Override
	protected JButton buildButtonOK() {
		return LAF.Button.ok();
	}

	@Override
	protected JButton buildButtonCancel() {
		return LAF.Button.cancel();
	}

	@Override
	protected void handleError(Exception e) {
		D20OKReadyPanel.handleError(this, e);
	}
	
	@Override
	public void paint(Graphics graphics) {
		Graphics2D graphics2D = (Graphics2D)graphics;
		// Antialiasing is on for this panel and its children and is switched off again afterwards,
		// so the hint does not remain on the `Graphics` for later painting.
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paint(graphics2D);
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}
}
