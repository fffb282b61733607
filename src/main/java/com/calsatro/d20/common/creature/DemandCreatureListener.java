package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;

/**
 * Asked to show a creature, for instance when it is double-clicked in the roster or a card.
 */
public interface DemandCreatureListener {

	void recognizeDemand(AbstractCreatureInPlay creature);
}
