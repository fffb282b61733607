/*
 * Hosts the decision queue as a permanent tabletop gump titled "Decision". The queue and its view
 * are built once in the constructor, and the gump content is that same view.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class DecisionGump extends AbstractTabletopGump {

	private final DecisionQueueVC queue;

	public DecisionGump(AbstractApp app) {
		this.queue = new DecisionQueueVC(app);
		this.queue.buildView();
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(final TabletopAndGumpView view) {
		final Dimension viewSize = view.getSize();
		final Dimension gumpPrefSize = getGumpPrefSizeWithMinBound(viewSize, .40, .40); // 40% of view size
		// Small views still get a 410-pixel gump, which can then be taller than 40 percent of the
		// view.
		gumpPrefSize.height = Math.max(gumpPrefSize.height, 410);

		// Centers horizontally and sits flush with the view's bottom: a 400x410 gump in a 1000x800
		// view lands at x 300, y 390.
		return new TabletopGumpModel(new Rectangle((viewSize.width / 2) - (gumpPrefSize.width / 2), viewSize.height - gumpPrefSize.height, gumpPrefSize.width, gumpPrefSize.height));
	}

	public final DecisionQueueVC accessDecisionQueue() {
		return this.queue;
	}

	@Override
	protected JComponent buildGumpContent() {
		return this.queue.getView();
	}

	@Override
	public String accessTitle() {
		return "Decision";
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(100, 100);
	}

	@Override
	public boolean isPermanent() {
		return true;
	}

	@Override
	public JComponent declarePrimaryFocus() {
		return null;
	}

	@Override
	public Color accessTint() {
		return D20LF.C.Tint.overlayBG();
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.DECISIONS_ICON;
	}
}
