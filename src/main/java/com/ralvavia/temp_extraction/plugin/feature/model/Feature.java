package com.ralvavia.temp_extraction.plugin.feature.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Something a creature can use (a spell, an ability): its name and type ("Feature", "Spell"), the
 * publisher it comes from, its level and the charges it costs from a pool. A feature behavior
 * says what using it does.
 */
public class Feature implements Serializable {
	private static final long serialVersionUID = 6436282719047356381L;

	public static final String TYPE_FEATURE = "Feature";
	public static final String TYPE_SPELL = "Spell";

	private String featureName;
	private String featureType = TYPE_FEATURE;
	private String publisher = "";
	private int level;
	private Integer cost = 1;

	public Feature() {
	}

	public Feature(String featureName) {
		this.featureName = featureName;
	}

	/**
	 * Called when an object stored before its class was a feature is read: it gets the defaults a
	 * new feature has.
	 */
	private void readObjectNoData() {
		this.featureType = TYPE_FEATURE;
		this.publisher = "";
		this.cost = 1;
	}

	public String getFeatureName() {
		return this.featureName;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public String getFeatureType() {
		return this.featureType;
	}

	public void setFeatureType(String featureType) {
		this.featureType = featureType;
	}

	public String getPublisher() {
		return this.publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Integer getCost() {
		return this.cost;
	}

	public void setCost(Integer cost) {
		this.cost = cost;
	}

	/**
	 * The same feature: same type and name, the name compared ignoring case.
	 */
	public boolean same(Feature other) {
		if (other == null)
			return false;
		return Objects.equals(getFeatureType(), other.getFeatureType())
				&& (getFeatureName() == null ? other.getFeatureName() == null : getFeatureName().equalsIgnoreCase(other.getFeatureName()));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Feature))
			return false;
		Feature other = (Feature) o;
		return this.level == other.level && Objects.equals(this.featureName, other.featureName) && Objects.equals(this.featureType, other.featureType)
				&& Objects.equals(this.publisher, other.publisher) && Objects.equals(this.cost, other.cost);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.featureName, this.featureType, this.publisher, this.level, this.cost);
	}

	@Override
	public String toString() {
		return this.featureName;
	}
}
