/*
 * Listens for effects elapsing and records each one in the DM's game log as an elapsed-effect
 * token.
 */
package com.calsatro.d20.dm.game;

import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;

public class EffectInPlayMonitor implements EffectChangedListener {
	private DM dm;
	
	public EffectInPlayMonitor(DM dm){
		this.dm = dm;
	}

	public void recognizeEffectElapsed(EffectInPlay effect) {
		this.dm.addToGameLog(GameLogTokenFactory.Effect.elapsed(effect));
	}
}
