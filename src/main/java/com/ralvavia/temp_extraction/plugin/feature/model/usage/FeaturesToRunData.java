package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import java.io.Serializable;

/**
 * The features a feature runs in turn on its targets, as the feature editor sets them up.
 */
public class FeaturesToRunData implements Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object o) {
		return o instanceof FeaturesToRunData;
	}

	@Override
	public int hashCode() {
		return FeaturesToRunData.class.hashCode();
	}
}
