package com.ralvavia.temp_extraction.plugin.feature.model;

import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * What using a feature does, as the behavior library keeps it: the feature it is for, how it is
 * used (duration, saves, attack, templates, description), the effects it has on its targets and
 * the group (campaign) it was made in. Its type is its feature's type.
 */
public class FeatureBehavior extends LibraryObject {
	private static final long serialVersionUID = -1823471290571124420L;

	private String group = "";
	private Feature feature;
	private FeatureUsage featureUsage = new FeatureUsage();
	private List<FeatureEffect> effects = new ArrayList<FeatureEffect>();

	@Override
	public String getType() {
		return this.feature == null ? Feature.TYPE_FEATURE : this.feature.getFeatureType();
	}

	public String getGroup() {
		return this.group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public Feature getFeature() {
		return this.feature;
	}

	public void setFeature(Feature feature) {
		this.feature = feature;
	}

	public FeatureUsage getFeatureUsage() {
		return this.featureUsage;
	}

	public void setFeatureUsage(FeatureUsage featureUsage) {
		this.featureUsage = featureUsage;
	}

	/**
	 * The live list; behaviors stored before effects existed have none.
	 */
	public List<FeatureEffect> getEffects() {
		if (null == this.effects)
			this.effects = new ArrayList<FeatureEffect>();
		return this.effects;
	}

	/**
	 * The usage's description.
	 */
	public String getShortDescription() {
		return this.featureUsage.getDescription();
	}
}
