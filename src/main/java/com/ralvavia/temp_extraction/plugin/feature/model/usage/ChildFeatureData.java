package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;

import java.io.Serializable;

/**
 * Kept by a child feature in progress: the pool of its parent (a behavior in progress, or the
 * effect of one that ran it) and the settings of what the child takes from the parent.
 */
public class ChildFeatureData implements Serializable {
	private static final long serialVersionUID = -8092671839260424419L;

	private final Pool parentPool;
	private final FeatureToRunSettings settings;

	public ChildFeatureData(FeatureEffectInProgress parent, FeatureToRunSettings settings) {
		this(parent.getFeatureBehaviorInProgress(), settings);
	}

	public ChildFeatureData(FeatureBehaviorInProgress parent, FeatureToRunSettings settings) {
		this.parentPool = parent.getSourcePool();
		this.settings = null == settings ? new FeatureToRunSettings() : settings;
	}

	public Pool getParentPool() {
		return this.parentPool;
	}

	public FeatureToRunSettings getSettings() {
		return this.settings;
	}
}
