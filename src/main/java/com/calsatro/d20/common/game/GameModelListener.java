package com.calsatro.d20.common.game;

/**
 * Told when creatures join or leave the game, when the active creatures change and when
 * initiative mode starts or stops.
 */
public interface GameModelListener {

	void populationChanged(AbstractGameModel model);

	void activesChanged(AbstractGameModel model);

	void initModeChanged(AbstractGameModel model);
}
