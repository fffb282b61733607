/*
 * Shows the creature's image as a 50-by-50 icon and merges only its image ID. The data is the
 * whole template, so updateContent can build the icon from it. peekComparison reduces the template
 * to its image ID, and pokeData copies only that ID onto the target.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.ScaledIconByCreatureImageIDCellRenderer;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

class MergeableImageID extends MergeableData<CreatureTemplate> {

	private JLabel imageLabel;

	@Override
	JComponent buildContent() {
		imageLabel = new JLabel();

		return LAF.Area.Floating.horizontal(imageLabel);
	}

	@Override
	void updateContent(CreatureTemplate ct) {
		Icon icon = ScaledIconByCreatureImageIDCellRenderer.buildIcon(ct, new Dimension(50, 50), peekApp().accessImageProvider(), imageLabel, false);
		imageLabel.setIcon(icon);
	}

	@Override
	CreatureTemplate peekData(CreatureTemplate ct) {
		return ct;
	}

	@Override
	void pokeData(CreatureTemplate ct, CreatureTemplate d) {
		ct.setImageID(d.getImageID());
	}

	@Override
	protected Object peekComparison(CreatureTemplate ct) {
		return ct.getImageID();
	}

}
