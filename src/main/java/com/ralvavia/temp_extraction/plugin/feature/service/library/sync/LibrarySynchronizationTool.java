package com.ralvavia.temp_extraction.plugin.feature.service.library.sync;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.lorbenix.common.exception.ObjectNotFoundException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the creatures in play that use a library entry, so that they can be brought up to date
 * with it.
 */
public final class LibrarySynchronizationTool {
	private LibrarySynchronizationTool() {
	}

	/**
	 * The creatures in play that have the trait (by its key), the item (by name), the creature
	 * class (by name) or a pool holding the behavior's feature.
	 */
	public static Set<GenericCreatureModel> findCreaturesWith(Object entry, AbstractApp app) {
		Set<GenericCreatureModel> found = new LinkedHashSet<GenericCreatureModel>();
		for (AbstractCreatureInPlay creature : app.accessGame().getAllCreatures())
			if (creature.getTemplate() != null && uses(creature.getTemplate(), entry))
				found.add(creature);
		return found;
	}

	private static boolean uses(CreatureTemplate template, Object entry) {
		if (entry instanceof GenericTrait)
			return template.getTraits().containsKey(GenericTrait.makeKey((GenericTrait) entry));
		if (entry instanceof ItemTemplate) {
			for (ItemTemplate item : template.getItems().accessItems())
				if (item.accessName().equalsIgnoreCase(((ItemTemplate) entry).accessName()))
					return true;
			return false;
		}
		if (entry instanceof CreatureClassTemplate)
			try {
				return template.getClasses().accessClass(((CreatureClassTemplate) entry).accessName()) != null;
			} catch (ObjectNotFoundException notThisClass) {
				return false;
			}
		if (entry instanceof FeatureBehavior) {
			for (Pool pool : template.getCreaturePoolContainer().getAllPools())
				if (pool.containsFeature(((FeatureBehavior) entry).getFeature()))
					return true;
		}
		return false;
	}
}
