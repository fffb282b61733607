package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import java.io.Serializable;

/**
 * The attack a feature makes on its targets, as the feature editor sets it up.
 */
public class AttackDataHolder implements Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object o) {
		return o instanceof AttackDataHolder;
	}

	@Override
	public int hashCode() {
		return AttackDataHolder.class.hashCode();
	}
}
