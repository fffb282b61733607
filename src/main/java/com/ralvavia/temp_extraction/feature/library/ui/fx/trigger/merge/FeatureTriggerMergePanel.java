package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

/**
 * The legacy traits or items to import into the trait library.
 */
public class FeatureTriggerMergePanel extends LegacyMergePanel<FeatureTrigger> {

	public FeatureTriggerMergePanel(String legacyPath) {
		super(legacyPath);
	}
}
