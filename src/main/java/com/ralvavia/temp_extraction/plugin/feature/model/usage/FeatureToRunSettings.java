package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import java.io.Serializable;

/**
 * What a child feature, run by another feature, takes from its parent: the targets, the pool,
 * the cost, the remaining duration, the level and the saving throw; and whether using it debits
 * the parent's pool. By default the child takes nothing.
 */
public class FeatureToRunSettings implements Serializable {
	private static final long serialVersionUID = 4526710946412311284L;

	private boolean useParentTargets;
	private boolean useParentPoolSettings;
	private boolean useParentCost;
	private boolean useParentDuration;
	private boolean useParentLevel;
	private boolean debitParentPool;
	private boolean useParentSavingThrow;

	public boolean isUseParentTargets() {
		return this.useParentTargets;
	}

	public boolean isUseParentPoolSettings() {
		return this.useParentPoolSettings;
	}

	public boolean isUseParentCost() {
		return this.useParentCost;
	}

	public boolean isUseParentDuration() {
		return this.useParentDuration;
	}

	public boolean isUseParentLevel() {
		return this.useParentLevel;
	}

	public boolean isDebitParentPool() {
		return this.debitParentPool;
	}

	public boolean isUseParentSavingThrow() {
		return this.useParentSavingThrow;
	}
}
