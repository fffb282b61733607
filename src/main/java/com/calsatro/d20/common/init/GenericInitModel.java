package com.calsatro.d20.common.init;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;

import java.util.ArrayList;

/**
 * The creatures of a game as both apps see it: whoever is in the initiative order (actives) and
 * whoever is not (passives).
 */
public interface GenericInitModel {

	GenericCreatureModel accessCreatureByUIN(long uin);

	ArrayList<AbstractCreatureInPlay> getAllCreatures();

	ArrayList<AbstractCreatureInPlay> getAllCreatures(byte team);

	/**
	 * Everything in the initiative order, in order: creatures, effects and the top-of-the-order
	 * marker.
	 */
	ArrayList getActives();

	/**
	 * The creatures not in the initiative order.
	 */
	ArrayList<AbstractCreatureInPlay> getPassives();

	boolean isInInit();

	short accessCurrentRound();

	/**
	 * Whose turn it is; null outside initiative.
	 */
	GenericCreatureModel accessCurrentCreature();

	/**
	 * The feature behavior applied to a creature in the game from the behavior in progress with
	 * that id, or null.
	 */
	default AppliedFeatureBehavior accessAppliedFeatureByInProgressId(String id) {
		for (AbstractCreatureInPlay creature : getAllCreatures())
			for (AppliedFeatureBehavior applied : creature.getAppliedFeatureBehaviorList())
				if (applied.getFeatureBehaviorId().equals(id))
					return applied;
		return null;
	}
}
