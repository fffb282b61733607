package com.ralvavia.temp_extraction.plugin.feature.model.enums;

/**
 * When an effect of a feature runs: as the feature is applied, at the start or end of a round
 * while it lasts, or as it is cancelled.
 */
public enum FeatureEffectTrigger {
	OnApply("On Apply"),
	OnRoundStart("On Round Start"),
	OnRoundEnd("On Round End"),
	OnCancel("On Cancel");

	private final String name;

	FeatureEffectTrigger(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
