/*
 * Describes a named store of charges through which features are cast or used, together with its
 * cost and usage rules. The usage type decides the behavior. AT_WILL pools are never exhausted and
 * never debited. ON_EQUIP pools cannot cast and are never exhausted. AMMO and RECHARGE get their
 * own labels, and the other types count remaining charges against per-feature costs. Costs come
 * from customCost overrides matched with Feature.same, falling back to the feature's own cost.
 * rest refills charges to the total. syncProperties copies configuration from another pool while
 * keeping this one's name and id. Methods that test usageType throw if it is null.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.pool;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.util.SerializablePair;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.util.CryptUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class Pool extends LibraryObject implements Serializable, CryptUtil.Encryptable
{

	/**
	 * Covers configuration fields but leaves out remainingCharges, featuresEnabled and sourceLink,
	 * so pools differing only in those compare equal. name must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		Pool pool = (Pool) o;

		if (fetchFeaturesFromLibrary != pool.fetchFeaturesFromLibrary) return false;
		if (consumable != pool.consumable) return false;
		if (useHigherLevel != pool.useHigherLevel) return false;
		if (id != null ? !id.equals(pool.id) : pool.id != null) return false;
		if (ammunitionType != null ? !ammunitionType.equals(pool.ammunitionType) : pool.ammunitionType != null)
			return false;
		if (features != null ? !features.equals(pool.features) : pool.features != null) return false;
		if (customCost != null ? !customCost.equals(pool.customCost) : pool.customCost != null) return false;
		if (!name.equals(pool.name)) return false;
		if (templateName != null ? !templateName.equals(pool.templateName) : pool.templateName != null) return false;
		if (totalCharges != null ? !totalCharges.equals(pool.totalCharges) : pool.totalCharges != null) return false;
		if (castAsClass != null ? !castAsClass.equals(pool.castAsClass) : pool.castAsClass != null) return false;
		if (castAsLevel != null ? !castAsLevel.equals(pool.castAsLevel) : pool.castAsLevel != null) return false;
		if (initialValue != null ? !initialValue.equals(pool.initialValue) : pool.initialValue != null) return false;
		if (isInitialized != pool.isInitialized) return false;
		return usageType == pool.usageType;
	}

	@Override
	public int hashCode() {
		// Mixes the same fields as equals, so equal pools hash equal.
		int result = super.hashCode();
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (fetchFeaturesFromLibrary ? 1 : 0);
		result = 31 * result + (consumable ? 1 : 0);
		result = 31 * result + (ammunitionType != null ? ammunitionType.hashCode() : 0);
		result = 31 * result + (features != null ? features.hashCode() : 0);
		result = 31 * result + (customCost != null ? customCost.hashCode() : 0);
		result = 31 * result + name.hashCode();
		result = 31 * result + (templateName != null ? templateName.hashCode() : 0);
		result = 31 * result + (totalCharges != null ? totalCharges.hashCode() : 0);
		result = 31 * result + (castAsClass != null ? castAsClass.hashCode() : 0);
		result = 31 * result + (castAsLevel != null ? castAsLevel.hashCode() : 0);
		result = 31 * result + (useHigherLevel ? 1 : 0);
		result = 31 * result + (usageType != null ? usageType.hashCode() : 0);
		result = 31 * result + (initialValue != null ? initialValue.hashCode() : 0);
		result = 31 * result + (isInitialized ? 1 : 0);
		return result;
	}

	private static final long serialVersionUID = 4264172984647607213L;
	public static final String NONE = "None";
	public static final String TYPE_POOL = "Pool";

	private String id;
	private boolean fetchFeaturesFromLibrary = true;

	private boolean consumable;		// default false
	private String ammunitionType;	// null if ammunition is not used

	private List<Feature> features = new ArrayList<>();
	private List<SerializablePair<Feature, Boolean>> featuresEnabled = new ArrayList<SerializablePair<Feature, Boolean>>();
	private List<SerializablePair<Feature, Integer>> customCost = new ArrayList<SerializablePair<Feature, Integer>>();
	private String name;
	private String templateName;
	/**
	 * New pools start full, with 10 of 10 charges.
	 */
	private Integer totalCharges = 10;
	private Integer remainingCharges = 10;
	private String castAsClass = NONE;
	private Integer castAsLevel = 0;
	private boolean useHigherLevel = false;
	private PoolUsageTypes usageType;
	private FeatureTrigger sourceLink;
	private String initialValue;
	private boolean isInitialized = false;

	/**
	 * Compares by name and template name, case-sensitive. Passing the same instance returns false.
	 */
	@Override
	public boolean same( LibraryObject o )
	{
		if( !( o instanceof Pool ) )
			return false;

		Pool pool = (Pool)o;

		if( this == pool)
			return false;

		if( !pool.getName().equals( this.name ) )
			return false;

		if( !pool.getTemplateName().equals( this.templateName ) )
			return false;

		return true;
	}
	public String getCastAsClass() {
		return castAsClass;
	}

	public void setCastAsClass(String castAsClass) {
		this.castAsClass = castAsClass;
	}

	public Integer getCastAsLevel() {
		return castAsLevel;
	}

	public void setCastAsLevel(Integer castAsLevel) {
		this.castAsLevel = castAsLevel;
	}

	public boolean isCastingLevelOverwritten() {
		// Any class other than "None" counts as an override, including null.
		return !NONE.equals( this.castAsClass );
	}

	public boolean isUseHigherLevel() {
		return this.useHigherLevel;
	}

	public void setUseHigherLevel(boolean useHigherLevel) {
		this.useHigherLevel = useHigherLevel;
	}

	public String getTemplateName() {
		// getTemplateName and getName each fill the other's field when it is null, so reading
		// either one copies a name set only on the other side.
		if (name == null) {
			name = templateName;
		}
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public List<SerializablePair<Feature, Integer>> getCustomCost() {
		return customCost;
	}

	public void setCustomCost(List<SerializablePair<Feature, Integer>> customCost) {
		this.customCost = customCost;
	}

	public Integer getTotalCharges() {
		return totalCharges;
	}

	public void setTotalCharges(Integer totalCharges) {
		this.totalCharges = totalCharges;
	}

	public Integer getRemainingCharges() {
		return remainingCharges;
	}

	public void setRemainingCharges(Integer remainingCharges) {
		this.remainingCharges = remainingCharges;
	}

	public PoolUsageTypes getUsageType() {
		return usageType;
	}

	public void setUsageType(PoolUsageTypes usageType) {
		this.usageType = usageType;
	}

	public String getInitialValue() {
		return this.initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	public boolean getIsInitialized() {
		return this.isInitialized;
	}

	public void setIsInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}

	public FeatureTrigger getSourceLink() {
		return this.sourceLink;
	}

	public void setSourceLink(FeatureTrigger sourceLink) {
		this.sourceLink = sourceLink;
	}

	public boolean isConsumable() {
		return consumable;
	}

	public void setConsumable(boolean consumable) {
		this.consumable = consumable;
	}

	public boolean isAmmunition() {
		if( null == (this.ammunitionType ) || this.ammunitionType.isEmpty() )
			return false;

		return true;
	}

	public String getAmmunitionType() {
		return ammunitionType;
	}

	public void setAmmunitionType(String ammunitionType) {
		this.ammunitionType = ammunitionType;
	}

	public boolean isFetchFeaturesFromLibrary() {
		return this.fetchFeaturesFromLibrary;
	}

	public void setFetchFeaturesFromLibrary(boolean fetchFeaturesFromLibrary) {
		this.fetchFeaturesFromLibrary = fetchFeaturesFromLibrary;
	}

	public String getId() { return this.id; }

	public void setId(String id) {
		this.id = id;
	}

	public boolean isTargetOnSelf() {
		// Throws if usageType is null.
		return this.usageType.equals( PoolUsageTypes.ON_EQUIP );
	}

	@Override
	public String getType() {
		return TYPE_POOL;
	}

	@Override
	public String getName() {
		if (this.templateName == null) {
			this.templateName = this.name;
		}
		return name;
	}

	@Override
	public void setName( String name )
	{
		this.name = name;
	}

	public boolean containsFeature( Feature feature )
	{
		for( Feature f : this.features )
		{
			if( f.same( feature ) )
				return true;
		}

		return false;
	}

	public List<Feature> getFeatures() {
		return this.features;
	}

	public void setFeatures( List<Feature> features )
	{
		// Stores a serialization clone, so the caller's list and features stay separate.
		// getFeatures, however, returns this live copy.
		this.features = (List<Feature>) ObjectLibrary.deepCloneUsingSerialization((Serializable) features );
	}

	public boolean attachFeature( Feature feature )
	{
		// Duplicates are judged by Feature.same, not equals.
		if( !containsFeature( feature ) )
		{
			this.features.add( feature );
			return true;
		}

		return false;
	}

	/**
	 * Removes only the first feature that is same as the argument. Returns false when none match.
	 */
	public boolean detachFeature( Feature feature )
	{
		for( Iterator< Feature > it = this.features.iterator(); it.hasNext(); )
		{
			Feature next = it.next();
			if( next.same( feature ))
				return this.features.remove( next );
		}

		return false;
	}

	public Integer findCost(Feature feature) {
		// The first customCost entry whose feature is same as the argument wins. Otherwise the
		// feature's own cost applies.
		for (SerializablePair<Feature, Integer> pair : this.customCost) {
			if (pair.getFst().same(feature)) {
				return pair.getSnd();
			}
		}

		return feature.getCost();
	}

	public boolean canUseFeature( Feature feature )
	{
		if (this.usageType.equals(PoolUsageTypes.ON_EQUIP))
			return false;

		if (this.usageType.equals(PoolUsageTypes.AT_WILL))
			return true;

		// Example: 3 remaining and a cost of 2 gives true, while 1 remaining and a cost of 2 gives
		// false.
		return (this.remainingCharges - findCost( feature )) >= 0;
	}

	/**
	 * Gives -1 for ON_EQUIP and AT_WILL. AMMO gives the cost, raised to at least 1, without
	 * looking at the remaining charges. Other types divide with integers, so 10 remaining at a
	 * cost of 3 gives 3, and a zero cost gives 0.
	 */
	public int getEstimatedUsageCount(Feature feature) {
		if (this.usageType.equals(PoolUsageTypes.ON_EQUIP))
			return -1;

		if (this.usageType.equals(PoolUsageTypes.AT_WILL))
			return -1;

		int cost = findCost(feature);
		if (this.usageType.equals(PoolUsageTypes.AMMO))
			return cost > 1 ? cost : 1;

		return cost == 0 ? 0 : remainingCharges / cost;
	}

	public String getDescription()
	{
		if (this.usageType.equals(PoolUsageTypes.AT_WILL))
			return "Infinite";

		if (this.usageType.equals(PoolUsageTypes.ON_EQUIP))
			return this.usageType.getName();

		if (this.usageType.equals(PoolUsageTypes.RECHARGE))
			return "Recharge";

		if (this.usageType.equals(PoolUsageTypes.AMMO))
			return "Ammunition";

		// For counted types, for example "7 / 10 : " followed by the usage type name.
		return remainingCharges + " / " + totalCharges + " : " + this.getUsageType().getName();
	}

	public boolean isExhausted()
	{
		if (this.usageType.equals(PoolUsageTypes.AT_WILL))
			return false;

		if (this.usageType.equals(PoolUsageTypes.ON_EQUIP))
			return false;

		// Counted pools are exhausted at zero or below, which covers charges driven negative by
		// overcasting.
		return this.remainingCharges <= 0;
	}

	public boolean compareNameAndType( Pool pool ) {
		// Name match ignores case. The usage type must be the same enum constant.
		if( !name.equalsIgnoreCase( pool.name ) )
			return false;
		if( usageType != pool.usageType )
			return false;
		return true;
	}

	/**
	 * Overcasting charges the feature's base cost and ignores customCost. The result is not
	 * clamped, so calling without canUseFeature first can leave charges negative. ON_EQUIP pools
	 * are debited like counted ones.
	 */
	public void useFeature( Feature feature, boolean overcasting )
	{
		if (this.usageType.equals(PoolUsageTypes.AT_WILL))
			return;

		if (overcasting) {
			this.remainingCharges -= feature.getCost();
		} else {
			this.remainingCharges -= findCost( feature );
		}
	}

	/**
	 * Always uses the base cost and never customCost.
	 */
	public void debitPool( Feature feature ) {
		if( this.usageType.equals( PoolUsageTypes.AT_WILL ) )
			return;

		this.remainingCharges -= feature.getCost();
	}

	public Feature getFeatureByName(String name) {
		for (Feature f : getFeatures()) {
			// Objects.equals matches null names and is case-sensitive, unlike findPool in the
			// container.
			if (Objects.equals(f.getFeatureName(), name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Only sets the flag; charges and features are left as they are.
	 */
	public void InitializePool() {
		if (!getIsInitialized()) {
			setIsInitialized(true);
		}
	}

	public void rest()
	{
		// Refills to the configured total. AT_WILL and ON_EQUIP pools get refilled too, though
		// their checks ignore the count.
		remainingCharges = totalCharges;
	}

	@Override
	public String toString()
	{
		return this.name + " " + getDescription();
	}

	/**
	 * Name, id, template name, useHigherLevel and fetchFeaturesFromLibrary are left as they are.
	 */
	public void syncProperties(Pool pool) {
		this.setUsageType(pool.getUsageType());
		this.setConsumable(pool.isConsumable());
		this.setAmmunitionType(pool.getAmmunitionType());
		this.setTotalCharges(pool.getTotalCharges());

		// Copies the other pool's remaining charges only when its total is above this pool's
		// current remaining. Example: with 4 remaining here and a total of 6 there, that pool's
		// remaining is taken. With 8 remaining here, this pool keeps 8.
		if (pool.getTotalCharges() > this.getRemainingCharges()) {
			this.setRemainingCharges(pool.getRemainingCharges());
		}

		this.setFeatures(pool.getFeatures());
		// Cloned so that later edits to either pool's cost overrides do not reach the other.
		this.setCustomCost((List<SerializablePair<Feature, Integer>>) ObjectLibrary.deepCloneUsingSerialization((Serializable) pool.getCustomCost()));
		this.setCastAsLevel(pool.getCastAsLevel());
		this.setCastAsClass(pool.getCastAsClass());
	}
}
