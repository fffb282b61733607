package com.calsatro.d20.dm.game;

/**
 * Told by GameModel when an effect leaves the initiative order.
 */
public interface EffectChangedListener {
	void recognizeEffectElapsed(EffectInPlay effect);
}
