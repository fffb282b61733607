/*
 * Dialog that lets the user pick traits from the app's feature-trigger library entries filed under
 * "Trait", or make a new trait named "New Trait". OK copies the list selection into chosen, and
 * single or multiple selection follows the constructor flag. New instead adds a fresh trait at
 * index 0, sets newTraitAdded and presses OK itself, so the list selection is then ignored.
 * Callers read getChosen and isNewTraitAdded after the dialog closes.
 */
package com.calsatro.d20.common.creature.view.trait;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.VerificationException;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * Picks traits from the app's trait library, or makes a new one. The chosen traits are copies
 * only in the sense that the caller owns the list; a new trait comes first.
 */
public class GenericTraitChooser extends D20OKCancelReadyPanel {
	private static final String NEW_TRAIT_NAME = "New Trait";

	private final JList<GenericTrait> list;
	private final ArrayList<GenericTrait> chosen = new ArrayList<GenericTrait>();
	private boolean newTraitAdded;

	public GenericTraitChooser(boolean multipleSelection, AbstractApp app) {
		DefaultListModel<GenericTrait> model = new DefaultListModel<GenericTrait>();
		// Each trigger filed under "Trait" must be a GenericTrait for this cast to hold.
		for (FeatureTrigger trigger : app.accessFeatureTriggerLibrary().getFeatureTriggers("Trait"))
			model.addElement((GenericTrait) trigger);
		this.list = new JList<GenericTrait>(model);
		this.list.setSelectionMode(multipleSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);

		setLayout(new BorderLayout(0, 2));
		add(LAF.Area.sPane(this.list), BorderLayout.CENTER);
		add(LAF.Area.Floating.horizontal(LAF.Button.common(new NewTraitAction())), BorderLayout.SOUTH);
		setBorder(D20LF.Brdr.padded(4));
		setPreferredSize(new Dimension(300, 300));
	}

	/**
	 * Returns the list itself, which is filled only by pressing OK or New.
	 */
	public List<GenericTrait> getChosen() {
		return this.chosen;
	}

	public boolean isNewTraitAdded() {
		return this.newTraitAdded;
	}

	@Override
	public String getTitle() {
		return "Select Trait";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// After New, chosen already holds the new trait, so the selection is neither checked nor
		// added.
		if (!this.newTraitAdded) {
			if (this.list.isSelectionEmpty())
				throw new VerificationException("Select a trait first");
			this.chosen.addAll(this.list.getSelectedValuesList());
		}
	}

	private class NewTraitAction extends AbstractAction {
		private NewTraitAction() {
			super("New");
			putValue(SHORT_DESCRIPTION, "Creates a new trait");
		}

		public void actionPerformed(ActionEvent e) {
			GenericTrait trait = new GenericTrait();
			trait.setName(NEW_TRAIT_NAME);
			chosen.add(0, trait);
			newTraitAdded = true;
			// Runs recognizePressedOK, which sees newTraitAdded and adds nothing more.
			doClick_OK();
		}
	}
}
