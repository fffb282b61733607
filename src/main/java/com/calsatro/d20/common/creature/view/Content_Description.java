/*
 * Extends the shared creature text editor for the description and adds two label views, top and
 * bottom, below the text. accessText and assignText tie the inherited text area to the description
 * field. refresh and commit first run the inherited text handling and then pass the creature's top
 * and bottom label objects to the two views.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;

public class Content_Description extends Content_AbstractText {
	private final CreatureLabel.CreatureLabelView topLabel = new CreatureLabel.CreatureLabelView();
	private final CreatureLabel.CreatureLabelView bottomLabel = new CreatureLabel.CreatureLabelView();

	public Content_Description(CreatureTemplate templ, boolean editable) {
		super(templ, editable);

		JComponent east = LAF.Area.clear(new GridLayout(1, 2, 4, 0));
		east.add(D20LF.Pnl.labeled("Top Label", this.topLabel));
		east.add(D20LF.Pnl.labeled("Bottom Label", this.bottomLabel));

		// The labels are filled from the template passed to the constructor before the row is
		// added below the text.
		refreshLabels(templ);
		add(east, BorderLayout.SOUTH);
	}

	@Override
	protected String accessText() {
		return accessCreature().getDescription();
	}

	@Override
	protected void assignText(CreatureTemplate creature, String text) {
		creature.setDescription(text);
	}

	@Override
	public void refresh() {
		super.refresh();
		refreshLabels(accessCreature());
	}

	private void refreshLabels(CreatureTemplate creature) {
		this.topLabel.refresh(creature.getTopLabel());
		this.bottomLabel.refresh(creature.getBottomLabel());
	}

	@Override
	public void commit(CreatureTemplate creature) {
		super.commit(creature);
		// The views write into the label objects the creature already holds, rather than setting
		// new label objects on it.
		this.topLabel.commit(creature.getTopLabel());
		this.bottomLabel.commit(creature.getBottomLabel());
	}
}
