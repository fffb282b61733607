package com.calsatro.d20.dm.game;

/**
 * Marks a creature that readies an action. It lasts until the creature acts, leaves initiative or
 * initiative is reset (CreatureInPlay.initReleaseDelayAndReady).
 */
public class CreatureEffect_Ready extends EffectInPlay {
	public CreatureEffect_Ready(CreatureInPlay creature) {
		super(creature.getName() + " Readies", Integer.MAX_VALUE);
	}
}
