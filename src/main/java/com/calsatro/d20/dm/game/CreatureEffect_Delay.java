package com.calsatro.d20.dm.game;

/**
 * Marks a creature that delays its turn. It lasts until the creature acts, leaves initiative or
 * initiative is reset (CreatureInPlay.initReleaseDelayAndReady).
 */
public class CreatureEffect_Delay extends EffectInPlay {
	public CreatureEffect_Delay(CreatureInPlay creature) {
		super(creature.getName() + " Delays", Integer.MAX_VALUE);
	}
}
