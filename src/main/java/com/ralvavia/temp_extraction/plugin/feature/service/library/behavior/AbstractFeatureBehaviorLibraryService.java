package com.ralvavia.temp_extraction.plugin.feature.service.library.behavior;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The library of feature behaviors: what using each feature (spell, ability) does. Subclasses
 * keep it in storage.
 */
public abstract class AbstractFeatureBehaviorLibraryService extends CommonRulesLibrary<FeatureBehavior> {
	protected List<FeatureBehavior> featureBehaviors = new ArrayList<FeatureBehavior>();

	protected AbstractFeatureBehaviorLibraryService(AbstractApp app) {
		super(app);
	}

	/**
	 * A new list.
	 */
	public synchronized List<FeatureBehavior> getFeatureBehaviorList() {
		return new ArrayList<FeatureBehavior>(this.featureBehaviors);
	}

	/**
	 * The behaviors for features of the type ("Spell", "Feature").
	 */
	public synchronized List<FeatureBehavior> getFeatureBehaviorList(String type) {
		return this.featureBehaviors.stream().filter(b -> type.equals(b.getType())).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Deep copies, which the caller may change.
	 */
	public synchronized List<FeatureBehavior> getClonedFeatureBehaviors() {
		List<FeatureBehavior> clones = new ArrayList<FeatureBehavior>();
		for (FeatureBehavior behavior : this.featureBehaviors)
			clones.add((FeatureBehavior) ObjectLibrary.deepCloneUsingSerialization(behavior));
		return clones;
	}

	/**
	 * The behaviors whose feature is the same feature as the given one.
	 */
	public synchronized List<FeatureBehavior> findBehaviorsForFeature(Feature feature) {
		return this.featureBehaviors.stream().filter(b -> b.getFeature() != null && b.getFeature().same(feature)).collect(Collectors.toList());
	}

	/**
	 * The first enabled behavior for the feature, else the first one, else null.
	 */
	public FeatureBehavior findBehaviorForFeature(Feature feature) {
		List<FeatureBehavior> found = findBehaviorsForFeature(feature);
		for (FeatureBehavior behavior : found)
			if (behavior.isEnabled())
				return behavior;
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The behaviors whose feature has the name, ignoring case.
	 */
	public synchronized List<FeatureBehavior> findBehaviorForFeatureByName(String name) {
		return this.featureBehaviors.stream()
				.filter(b -> b.getFeature() != null && b.getFeature().getFeatureName() != null && b.getFeature().getFeatureName().equalsIgnoreCase(name))
				.collect(Collectors.toList());
	}

	public FeatureBehavior buildDefaultBehavior() {
		return buildDefaultBehavior(Feature.TYPE_FEATURE);
	}

	/**
	 * A new enabled behavior, with a new id, for a new feature of the type.
	 */
	public FeatureBehavior buildDefaultBehavior(String type) {
		Feature feature = new Feature("New " + type);
		feature.setFeatureType(type);
		FeatureBehavior behavior = new FeatureBehavior();
		behavior.setFeature(feature);
		behavior.setName(feature.getFeatureName());
		behavior.setId(UUID.randomUUID().toString());
		return behavior;
	}

	@Override
	public synchronized List<FeatureBehavior> findSame(FeatureBehavior t) {
		return this.featureBehaviors.stream().filter(existing -> existing.same(t)).collect(Collectors.toList());
	}

	/**
	 * Creatures take a behavior from the library each time they use a feature, so only the players
	 * need to be told.
	 */
	public void forceSyncAll() {
		broadcastChanges();
	}

	/**
	 * Creatures hold no copy of a library behavior: they look it up when they use the feature.
	 */
	@Override
	protected void forceSyncWithCreatures(FeatureBehavior t, Set<GenericCreatureModel> creatureModels) {
	}
}
