package com.ralvavia.temp_extraction.plugin.feature.model.enums;

/**
 * Whether a triggered effect runs at once or waits for the affected creature's turn.
 */
public enum TriggerDelayType {
	NONE("None"),
	START_OF_TURN("Start of Turn"),
	END_OF_TURN("End of Turn");

	private final String name;

	TriggerDelayType(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
