package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import java.io.Serializable;
import java.util.Objects;

/**
 * How a feature is cast as a spell: the spellcasting class and spell level, whether it is cast as
 * that class ("cast as"), whether it is overcast (paying the feature's own cost) and whether its
 * cost is not taken from the pool at all.
 */
public class FeatureUsageSpellDataHolder implements Serializable {
	private static final long serialVersionUID = -6043526542094474127L;

	private String spellcastingClassName;
	private int spellLevel;
	private boolean castAs;
	private boolean overcasting;
	private boolean skipCostDebiting;

	public String getSpellcastingClassName() {
		return this.spellcastingClassName;
	}

	public void setSpellcastingClassName(String spellcastingClassName) {
		this.spellcastingClassName = spellcastingClassName;
	}

	public int getSpellLevel() {
		return this.spellLevel;
	}

	public void setSpellLevel(int spellLevel) {
		this.spellLevel = spellLevel;
	}

	public boolean isCastAs() {
		return this.castAs;
	}

	public void setCastAs(boolean castAs) {
		this.castAs = castAs;
	}

	public boolean isOvercasting() {
		return this.overcasting;
	}

	public void setOvercasting(boolean overcasting) {
		this.overcasting = overcasting;
	}

	public boolean isSkipCostDebiting() {
		return this.skipCostDebiting;
	}

	public void setSkipCostDebiting(boolean skipCostDebiting) {
		this.skipCostDebiting = skipCostDebiting;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof FeatureUsageSpellDataHolder))
			return false;
		FeatureUsageSpellDataHolder other = (FeatureUsageSpellDataHolder) o;
		return this.spellLevel == other.spellLevel && this.castAs == other.castAs && this.overcasting == other.overcasting
				&& this.skipCostDebiting == other.skipCostDebiting && Objects.equals(this.spellcastingClassName, other.spellcastingClassName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.spellcastingClassName, this.spellLevel, this.castAs, this.overcasting, this.skipCostDebiting);
	}
}
