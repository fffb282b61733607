package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.EffectImpactHPDeltaDue;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the combat animations on the GM's map and on every player's map.
 */
public final class MapAnimationFactory {
	private static final int GAP_MS = 1500;

	private MapAnimationFactory() {
	}

	/**
	 * Shows a line from attacker to target, solid for a hit and faint for a miss.
	 */
	public static void playAttack(DM dm, DeclaredCreatureAttack attack, boolean hit) {
		dm.playMapAnimation(new MapAnimation_Attack(attack, hit), GAP_MS, true);
	}

	/**
	 * Shows the change of hit points over one creature; positive is damage, negative healing.
	 */
	public static void playHPDelta(DM dm, long uin, int delta) {
		Map<Long, EffectImpactHPDeltaDue> deltas = new HashMap<Long, EffectImpactHPDeltaDue>();
		deltas.put(Long.valueOf(uin), new EffectImpactHPDeltaDue(delta));
		playHPDeltas(dm, deltas);
	}

	/**
	 * @param deltas the change due for each creature, keyed by its UIN (Long).
	 */
	public static void playHPDeltas(DM dm, Map deltas) {
		dm.playMapAnimation(new MapAnimation_HPDeltaDue(deltas, GAP_MS), GAP_MS, true);
	}
}
