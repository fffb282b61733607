package com.calsatro.d20.common.target;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.Collections;

/**
 * A menu or trigger that acts on the creatures it was last given.
 */
public interface TargetsMultipleCreatures {

	void assignTarget(Target_MultipleCreatureInPlay target);

	/**
	 * One creature is a target of one.
	 */
	default void assignTarget(AbstractCreatureInPlay creature) {
		assignTarget(new Target_MultipleCreatureInPlay(Collections.singletonList(creature)));
	}
}
