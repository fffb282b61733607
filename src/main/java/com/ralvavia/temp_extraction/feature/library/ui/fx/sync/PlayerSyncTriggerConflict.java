package com.ralvavia.temp_extraction.feature.library.ui.fx.sync;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

import java.util.List;

import javafx.stage.Window;

/**
 * Asks which of several library entries of the same name a creature's trait is to be brought up
 * to date with.
 */
public class PlayerSyncTriggerConflict extends ChoiceWindow<FeatureTrigger> {

	public PlayerSyncTriggerConflict(List<FeatureTrigger> candidates, Window owner) {
		super(candidates, owner);
	}

	@Override
	protected String title() {
		return "Choose the library entry to sync with";
	}

	@Override
	protected boolean multiple() {
		return false;
	}

	/**
	 * The entry chosen, alone in the list; empty after Cancel.
	 */
	public List<FeatureTrigger> getSelected() {
		return chosen();
	}
}
