package com.ralvavia.temp_extraction.plugin.feature.model.behavior;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The feature behaviors a creature keeps for itself, used for the features of its pools that do
 * not fetch their behaviors from the library.
 */
public class LocalBehaviorsContainer implements Serializable {
	private static final long serialVersionUID = -2484619260738040158L;

	private List<FeatureBehavior> behaviors = new ArrayList<FeatureBehavior>();

	/**
	 * The live list.
	 */
	public List<FeatureBehavior> getBehaviors() {
		return this.behaviors;
	}

	public void setBehaviors(List<FeatureBehavior> behaviors) {
		this.behaviors = behaviors;
	}

	/**
	 * The first behavior for the same feature (see Feature.same), or null.
	 */
	public FeatureBehavior findBehavoirForFeture(Feature feature) {
		for (FeatureBehavior behavior : this.behaviors)
			if (behavior.getFeature() != null && behavior.getFeature().same(feature))
				return behavior;
		return null;
	}
}
