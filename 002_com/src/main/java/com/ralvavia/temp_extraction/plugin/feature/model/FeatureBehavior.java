package com.ralvavia.temp_extraction.plugin.feature.model;

import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;

/**
 * What using a feature does, as the behavior library keeps it: the feature it is for, how it is
 * used (duration, saves, attack, templates, description) and the group (campaign) it was made
 * in. Its type is its feature's type.
 */
public class FeatureBehavior extends LibraryObject {
	private static final long serialVersionUID = -1823471290571124420L;

	private String group = "";
	private Feature feature;
	private FeatureUsage featureUsage = new FeatureUsage();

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
}
