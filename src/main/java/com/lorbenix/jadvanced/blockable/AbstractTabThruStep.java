package com.lorbenix.jadvanced.blockable;

import java.io.Serializable;

/**
 * Holds a step's title and description.
 */
public abstract class AbstractTabThruStep implements TabThruStep, Serializable {
	private final String name;
	private final String description;

	/**
	 * @param name title of the step, shown on its tab
	 * @param description what the step is for; may be null
	 */
	protected AbstractTabThruStep(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
