/*
 * Base for modifier editor panels. initialize asks the subclass for its editors and names, adds
 * one labelled row per editor to a grid, and wraps the grid in a scroll pane. commit writes every
 * editor back and then calls a hook for extra data. _vcs is only set by initialize, so commit and
 * any subclass conformTo must come after it.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public abstract class CreateEffectView_AbstractModifiers implements CreateEffectView_Abstract {

	protected EffectScoreModifierVC[] _vcs;

	protected abstract EffectScoreModifierVC[] declareVCs(EffectModifiers modifiers);

	protected abstract String[] declareNames();

	protected LayoutManager declareLayout(boolean wide, int itemQty) {
		// A wide panel gets two columns only with more than three items; a wide panel with three
		// items stays in one column.
		if (wide && itemQty > 3) {
			return new GridLayout(0, 2, 8, 2);
		}
		return new GridLayout(0, 1, 8, 2);
	}

	public final JComponent initialize(AbstractApp<?> app, EffectModifiers modifiers, boolean wide) {
		this._vcs = declareVCs(modifiers);

		// Names are read by editor index, so this array needs at least as many entries as _vcs.
		String[] names = declareNames();

		JLabel[] labels = new JLabel[this._vcs.length];

		JComponent content = PanelFactory.newClearPanel(declareLayout(wide, _vcs.length));

		for (int i = 0; i < this._vcs.length; i++) {
			labels[i] = D20LF.L.label(names[i], 4, D20LF.F.common(16.0F));
			labels[i].setToolTipText(names[i]);
			// Labels are capped at 80 pixels; a longer name is cut off on screen, but the tooltip
			// still shows it in full.
			PanelFactory.fixWidth(labels[i], Math.min(80, labels[i].getPreferredSize().width));
			content.add(buildRow(labels[i], this._vcs[i]));
		}

		// Runs after the loop so that every label has been built and all of them get one common
		// size.
		PanelFactory.matchSize(labels);
		return processContent(content);
	}

	protected JComponent processContent(JComponent content) {
		JScrollPane jsp = LAF.Area.sPane(PanelFactory.newHuggingPanelN(PanelFactory.newHuggingPanelE(content)));
		// The scroll pane is capped at 150 pixels high; taller content scrolls.
		PanelFactory.fixHeight(jsp, Math.min(150, jsp.getPreferredSize().height));
		return jsp;
	}

	private static JComponent buildRow(JLabel label, EffectScoreModifierVC vc) {
		JComponent row = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		row.add(label, "West");
		row.add(vc.buildView(), "Center");
		return row;
	}

	public final void commit(EffectModifiers modifiers) {
		for (int i = 0; i < this._vcs.length; i++) {
			this._vcs[i].commit();
		}
		commitAdditional(modifiers);
	}

	/**
	 * Does nothing by default; subclasses override it to save data beyond the per-row editors.
	 */
	protected void commitAdditional(EffectModifiers modifiers) {
	}
}
