/*
 * Provides the game master's effects tab, where any effect or status can be cancelled on a
 * creature, since allowCancel returns true. The instance handlers pass the tab's creature to
 * static helpers and then refresh the tab. The helpers look the creature up again by UIN in the
 * DM's native game, so they change the instance the game holds. Then they notify the population
 * change, broadcast the game, and refresh the map view.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.console.creature.CreatureTab_Effects;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.lorbenix.common.logging.LoggingManager;

public class CreatureTab_Effects_GM extends CreatureTab_Effects {
	private final DM dm;

	public CreatureTab_Effects_GM(DM Arg_DM) {
		dm = Arg_DM;
	}

	protected void cancelEffect(GenericEffectModel gem) {
		cancelEffect(dm, (CreatureInPlay)accessCreature(), gem);

		refresh();
	}

	protected void cancelStatus(String Arg_Status) {
		cancelStatus(dm, (CreatureInPlay)accessCreature(), Arg_Status);

		refresh();
	}

	protected boolean allowCancel() {
		return true;
	}

	public static void cancelStatus(DM Arg_DM, CreatureInPlay Arg_CIP, String Arg_Status) {
		// A creature the game no longer knows by this UIN only produces a warning, and nothing is
		// notified.
		CreatureInPlay useCreature = (CreatureInPlay) Arg_DM.accessGameNative().accessCreatureByUIN(Arg_CIP.getUIN());
		if (null != useCreature) {
			useCreature.removeStatus(Arg_Status);

			notifyChanged(Arg_DM);
		} else {
			LoggingManager.warn(CreatureTab_Effects_GM.class, "Creature can't be referenced");
		}
	}

	public static void cancelEffect(DM Arg_DM, CreatureInPlay Arg_CIP, GenericEffectModel Arg_GEM) {
		CreatureInPlay useCreature = (CreatureInPlay) Arg_DM.accessGameNative().accessCreatureByUIN(Arg_CIP.getUIN());
		if (null != useCreature) {
			// The model must be an EffectInPlay; any other GenericEffectModel fails this cast.
			useCreature.removeEffectIfPresent((EffectInPlay) Arg_GEM);

			notifyChanged(Arg_DM);
		} else {
			LoggingManager.warn(CreatureTab_Effects_GM.class, "Creature can't be referenced");
		}
	}

	/**
	 * Updates the game first, then broadcasts it, then redraws the local map.
	 */
	private static void notifyChanged(DM Arg_DM) {
		Arg_DM.accessGameNative().notifyPopulationChanged();
		Arg_DM.broadcastGame();
		Arg_DM.accessMapView().refresh();
	}
}
