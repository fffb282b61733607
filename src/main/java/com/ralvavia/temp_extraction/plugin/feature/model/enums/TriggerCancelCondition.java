package com.ralvavia.temp_extraction.plugin.feature.model.enums;

/**
 * What ends a lasting feature behavior early on a creature, beside running out of rounds.
 */
public enum TriggerCancelCondition {
	NONE("None"),
	SAVE_PASSED("Save Passed"),
	DAMAGE_TAKEN("Damage Taken");

	private final String name;

	TriggerCancelCondition(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
