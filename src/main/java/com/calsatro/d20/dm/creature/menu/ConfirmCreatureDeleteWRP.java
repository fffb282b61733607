/*
 * Builds a confirmation panel that lists every Creature about to be deleted, each with a 50x50
 * icon and its name, above a "Delete N creature(s)?" question. Large lists are moved into a
 * vertical scroll pane; the OK/Cancel handling comes from D20OKCancelReadyPanel.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.ScaledIconByCreatureImageIDCellRenderer;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Presents the user with a Confirmation Panel to determine if they really want to delete Creatures.<BR>
 */
class ConfirmCreatureDeleteWRP extends D20OKCancelReadyPanel {
	ConfirmCreatureDeleteWRP(final DM dm, final AbstractCreatureInPlay[] rip) {
		JComponent targetCont = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		targetCont.setBorder(D20LF.Brdr.padded(2));

		for (AbstractCreatureInPlay ctr : rip) {
			String name = ctr.getName();
			JLabel nameLbl = LAF.Label.common(name, SwingConstants.LEFT, 20);
			nameLbl.setToolTipText(name);
			nameLbl.setIcon(ScaledIconByCreatureImageIDCellRenderer.buildIcon(ctr.getTemplate(), new Dimension(50, 50), dm.accessImageProvider(), nameLbl, false));
			PanelFactory.fixWidth(nameLbl, 300);
			targetCont.add(nameLbl);
		}

		JComponent formerCont = targetCont;

		// With seven or more Creatures, the list goes into a scroll pane 350 pixels tall. Its
		// width is the list's preferred width plus 20, leaving room for the scrollbar.
		if (rip.length > 6) {
			int width = targetCont.getPreferredSize().width;
			targetCont = LAF.Area.sPaneVertical(formerCont);
			targetCont.setPreferredSize(new Dimension(width + 20, 350));
			targetCont.setBorder(null);
		}

		StringBuffer sb = new StringBuffer("Delete ");
		int quantity = rip.length;
		sb.append(quantity).append(" creature");

		// One Creature reads "Delete 1 creature?" and three read "Delete 3 creatures?"; an empty
		// array gives "Delete 0 creature?".
		if (quantity > 1) {
			sb.append('s');
		}
		sb.append("?");

		setLayout(new BorderLayout(0, 4));
		add(LAF.Label.common(sb.toString()), BorderLayout.SOUTH);
		// With no constraint, BorderLayout places the list in CENTER, so it takes the space left
		// by the question.
		add(targetCont);

		setResizable(true);
	}

	@Override
	public String getTitle() {
		return "Confirm Creature Delete";
	}
}
