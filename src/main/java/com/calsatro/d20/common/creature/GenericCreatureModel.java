package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.util.Matchable;

import java.util.ArrayList;

/**
 * A creature as both apps see it: the GM's creature in play and the players' public copy. Two
 * models match when they stand for the same creature (the same UIN).
 */
public interface GenericCreatureModel extends Matchable {

	long getUIN();

	String getName();

	short getImageID();

	CreatureTemplate getTemplate();

	boolean hasEffects();

	/**
	 * The effects on the creature, of the kind the model keeps (the GM's live effects or their
	 * public copies).
	 */
	<E extends GenericEffectModel> ArrayList<E> getEffects();

	/**
	 * Whether the user may act for the creature.
	 */
	boolean isActionable(String username);

	/**
	 * The creature's vital statistics as HTML, for its console.
	 */
	String declareConsole(AbstractApp app);
}
