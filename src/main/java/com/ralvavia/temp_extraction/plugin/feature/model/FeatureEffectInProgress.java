package com.ralvavia.temp_extraction.plugin.feature.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One effect of a feature behavior being used: the effect, the behavior in progress it belongs
 * to, and whether it is to be left out in the current round (an OnCancel effect of a behavior
 * applied this round, or an effect already applied on its own).
 */
public class FeatureEffectInProgress implements Serializable {
	private static final long serialVersionUID = 2791420436906372585L;

	private final FeatureBehaviorInProgress featureBehaviorInProgress;
	private final FeatureEffect effect;
	private boolean ignoreOnCurrentRound;

	public FeatureEffectInProgress(FeatureBehaviorInProgress featureBehaviorInProgress, FeatureEffect effect) {
		this.featureBehaviorInProgress = featureBehaviorInProgress;
		this.effect = effect;
	}

	public FeatureBehaviorInProgress getFeatureBehaviorInProgress() {
		return this.featureBehaviorInProgress;
	}

	public FeatureEffect getEffect() {
		return this.effect;
	}

	public boolean isIgnoreOnCurrentRound() {
		return this.ignoreOnCurrentRound;
	}

	public void setIgnoreOnCurrentRound(boolean ignoreOnCurrentRound) {
		this.ignoreOnCurrentRound = ignoreOnCurrentRound;
	}

	public boolean isHealing() {
		return this.effect.isHealing();
	}

	/**
	 * The UINs of the creatures the effect falls on: the caster, or the behavior's targets for the
	 * effect's trigger.
	 */
	public List<Long> getTargetList() {
		if (this.effect.isTargetCaster()) {
			List<Long> caster = new ArrayList<Long>();
			caster.add(this.featureBehaviorInProgress.getCasterUIN());
			return caster;
		}
		return new ArrayList<Long>(this.featureBehaviorInProgress.accessTriggeredTargetsUINS(this.effect.getTrigger()));
	}
}
