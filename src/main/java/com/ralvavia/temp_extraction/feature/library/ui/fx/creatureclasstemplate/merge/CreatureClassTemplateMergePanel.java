package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.merge;

import com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge.LegacyMergePanel;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;

/**
 * The legacy creature classes to import into the class template library.
 */
public class CreatureClassTemplateMergePanel extends LegacyMergePanel<CreatureClassTemplate> {

	public CreatureClassTemplateMergePanel(String legacyPath) {
		super(legacyPath);
	}
}
