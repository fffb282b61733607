package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifiers;

/**
 * An effect on a creature, as both the GM's live effect and the players' public copy show it.
 */
public interface GenericEffectModel {

	String getName();

	int getRoundsRemaining();

	boolean isUnlimited();

	EffectModifiers getEffectModifiers();

	String formatDetail(AbstractApp app);
}
