package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;

/**
 * The legacy spells to import into the feature library.
 */
public class FeatureMergePanel extends LegacyMergePanel<FeatureBehavior> {

	public FeatureMergePanel(String legacyPath) {
		super(legacyPath);
	}
}
