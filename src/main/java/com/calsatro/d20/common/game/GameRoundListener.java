package com.calsatro.d20.common.game;

/**
 * Told each time the initiative order wraps to a new round.
 */
public interface GameRoundListener {

	void gameRoundAdvanced();
}
