package com.calsatro.d20.common.game;

import com.calsatro.d20.common.init.GenericInitModel;

/**
 * Finds a creature again in a game model.
 */
public interface Provider_AbstractCreatureInPlay {

	AbstractCreatureInPlay provideCreature(GenericInitModel model);
}
