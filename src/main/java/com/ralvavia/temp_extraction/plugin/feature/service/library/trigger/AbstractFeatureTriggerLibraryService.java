package com.ralvavia.temp_extraction.plugin.feature.service.library.trigger;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.LibrarySynchronizationTool;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.trait.GenericTrait;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The library of traits and items (feature triggers), by type ("Trait", "Item"). Subclasses keep
 * it in storage.
 */
public abstract class AbstractFeatureTriggerLibraryService extends CommonRulesLibrary<FeatureTrigger> {
	protected List<FeatureTrigger> featureTriggers = new ArrayList<FeatureTrigger>();

	protected AbstractFeatureTriggerLibraryService(AbstractApp app) {
		super(app);
	}

	/**
	 * Makes a new entry of the type, stores it and returns it.
	 */
	public abstract FeatureTrigger createInStorage(String type);

	/**
	 * The entries of the type, a new list.
	 */
	public synchronized List<FeatureTrigger> getFeatureTriggers(String type) {
		return this.featureTriggers.stream().filter(t -> type.equals(t.getType())).collect(Collectors.toList());
	}

	public synchronized List<FeatureTrigger> getEnabledFeatureTriggers() {
		return this.featureTriggers.stream().filter(FeatureTrigger::isEnabled).collect(Collectors.toList());
	}

	public Set<String> getAllTriggerNames(String type, boolean enabledOnly) {
		return collect(type, enabledOnly, FeatureTrigger::getName);
	}

	public Set<String> getAllTriggerSources(String type, boolean enabledOnly) {
		return collect(type, enabledOnly, FeatureTrigger::getSource);
	}

	public Set<String> getAllTriggerProducts(String type, boolean enabledOnly) {
		return collect(type, enabledOnly, FeatureTrigger::getProduct);
	}

	/**
	 * The values of the entries of the type (enabled ones only, if asked), sorted, without empty
	 * ones.
	 */
	private synchronized Set<String> collect(String type, boolean enabledOnly, Function<FeatureTrigger, String> value) {
		Set<String> values = new TreeSet<String>();
		for (FeatureTrigger t : getFeatureTriggers(type))
			if (!enabledOnly || t.isEnabled()) {
				String v = value.apply(t);
				if (v != null && !v.isEmpty())
					values.add(v);
			}
		return values;
	}

	/**
	 * The enabled entries of the trigger's type and name (ignoring case) that it can be brought up
	 * to date with.
	 */
	public synchronized List<FeatureTrigger> findCandidatesToSyncWith(FeatureTrigger trigger) {
		return this.featureTriggers.stream()
				.filter(t -> t.isEnabled() && t.getType().equals(trigger.getType()) && t.getName().equalsIgnoreCase(trigger.getName()))
				.collect(Collectors.toList());
	}

	@Override
	public synchronized List<FeatureTrigger> findSame(FeatureTrigger t) {
		return this.featureTriggers.stream().filter(existing -> existing.same(t)).collect(Collectors.toList());
	}

	/**
	 * Brings every creature in play up to date with every enabled entry, then tells the players.
	 */
	public void forceSyncAll() {
		for (FeatureTrigger t : getEnabledFeatureTriggers())
			forceSyncWithCreatures(t, LibrarySynchronizationTool.findCreaturesWith(t, this.app));
		broadcastChanges();
	}

	/**
	 * A creature's copy of the trait is replaced by a copy of the library's, keeping whether it is
	 * equipped.
	 */
	@Override
	protected void forceSyncWithCreatures(FeatureTrigger t, Set<GenericCreatureModel> creatureModels) {
		if (!(t instanceof GenericTrait))
			return;
		final GenericTrait trait = (GenericTrait) t;
		final String key = GenericTrait.makeKey(trait);
		for (GenericCreatureModel creature : creatureModels) {
			Map<String, GenericTrait> traits = creature.getTemplate().getTraits();
			GenericTrait held = traits.get(key);
			if (held != null) {
				GenericTrait copy = trait.makeCopy();
				copy.setEquipped(held.isEquipped());
				traits.put(key, copy);
			}
		}
	}
}
