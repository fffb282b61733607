/*
 * Collects the pools one creature template can draw from. Its own local list is joined with pools
 * gathered live from the template's items, traits and custom traits. getAllPools builds a fresh
 * combined list on each call, in that order, and the lookup, reset and id methods work over it.
 * Only local pools are added, replaced or cleared here. Item and trait pools are read through the
 * owner each time. As a table-update listener, it adds or replaces any Pool it is handed.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.pool;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

@JsAccessible public class CreaturePoolContainer implements Serializable, TableUpdateRequiredListener {
	private static final long serialVersionUID = 8368097796265835653L;
	private CreatureTemplate owner;

	/**
	 * Owned local pools. getLocalPools returns this live list, so callers' changes alter the
	 * container.
	 */
	private List<Pool> localPools = new ArrayList<Pool>();

	public CreaturePoolContainer(CreatureTemplate template) {
		this.owner = template;
	}

	/**
	 * A null owner or an empty item list gives a new empty list. Otherwise each item's pools are
	 * flattened into one new list.
	 */
	public List<Pool> fetchItemPools() {
		if (this.owner == null || this.owner.getItems().accessItems().isEmpty()) {
			return new ArrayList<>();
		}

		return this.owner.getItems()
						 .accessItems()
						 .stream()
						 .flatMap(tr -> tr.getPools()
										  .stream())
						 .collect(Collectors.toList());
	}

	/**
	 * Both trait maps append into the same list through toCollection, so trait pools come first,
	 * then custom-trait pools. A null owner gives an empty list.
	 */
	public List<Pool> fetchTraitPools() {
		List<Pool> traitPools = new ArrayList<>();
		if (this.owner == null || this.owner.getTraits()
											.values()
											.isEmpty()) {
		} else {
			this.owner.getTraits()
					  .values()
					  .stream()
					  .flatMap(tr -> tr.getPools()
									   .stream())
					  .collect(Collectors.toCollection(() -> traitPools));
		}

		if (this.owner == null || this.owner.getCustomTraits()
											.values()
											.isEmpty()) {
		} else {
			this.owner.getCustomTraits()
					  .values()
					  .stream()
					  .flatMap(tr -> tr.getPools()
									   .stream())
					  .collect(Collectors.toCollection(() -> traitPools));
		}

		return traitPools;
	}

	/**
	 * A new list each call. Adding to or removing from it does not change the container, but the
	 * Pool objects are shared.
	 */
	public List<Pool> getAllPools() {
		List<Pool> result = new ArrayList<>();
		result.addAll(getLocalPools());
		result.addAll(fetchItemPools());
		result.addAll(fetchTraitPools());
		return result;
	}

	public List<Pool> getLocalPools() {
		return this.localPools;
	}

	public void setLocalPools(List<Pool> pools) {
		this.localPools = pools;
	}

	public CreatureTemplate getOwner() {
		return this.owner;
	}

	public void setOwner(CreatureTemplate owner) {
		this.owner = owner;
	}

	@Override
	public void update(Object commonPool) {
		if( commonPool instanceof Pool )
			this.addOrUpdatePool( (Pool)commonPool );
	}

	public void clear() {
		localPools.clear();
	}

	public void resetPools() {
		getAllPools().forEach(Pool::rest);
	}

	/**
	 * Case-insensitive name match over local, item and trait pools. Gives null when nothing
	 * matches.
	 */
	public Pool findPool(String name) {
		return getAllPools().stream().filter(pool -> pool.getName().equalsIgnoreCase(name)).findAny().orElse(null);
	}

	// dont search handled/external pools
	public Pool findPoolForFeature( Feature feature ) {
		// Checks only local pools, comparing features with Feature.same.
		for( Pool p : getLocalPools() )
			if( p.containsFeature( feature ) )
				return p;

		return null;
	}

	public void addOrUpdatePool( Pool pool ) {
		// The lookup also sees item and trait pools. A match there is not in localPools, so the
		// remove does nothing and the pool is simply added. A replaced local pool moves to the end
		// of the list.
		Pool exist = findPool( pool.getName() );
		if( exist == null )
			this.localPools.add( pool );
		else {
			this.localPools.remove( exist );
			this.localPools.add( pool );
		}
	}

	public void resetPools(final String type) {
		// Touches only local pools.
		for( Pool p : getLocalPools() ) {
			if( p.getUsageType().equals( type ) )
				p.rest();
		}
	}

	public void syncId() {
		// Gives every pool a new random UUID, so ids looked up before the call no longer match.
		getAllPools().forEach(pool -> pool.setId(UUID.randomUUID().toString()));
	}

	public Optional<Pool> directPoolFetch(String id) {
		// id must not be null, since equals is called on it.
		return getAllPools().stream().filter(pool -> id.equals(pool.getId())).findAny();
	}
}
