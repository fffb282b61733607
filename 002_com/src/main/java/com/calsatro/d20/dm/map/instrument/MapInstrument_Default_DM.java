/*
 * The DM-side default map instrument, which finishes or rolls back creature moves. commitMove logs
 * each moved creature's distance and clears its movement outside initiative. It also feeds each
 * creature to the fog-of-war activity monitor, then plays a sound and broadcasts the moved
 * creatures' UINs. cancelMove logs the cancel, puts the creature back at the start of its path,
 * clears its movement, broadcasts the change and repaints.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.BroadcastGameTask;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.fow.FogOfWarActivityMonitor;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class MapInstrument_Default_DM extends MapInstrument_Default {
	private final DM _dm;

	public MapInstrument_Default_DM(DM parent, GenericMapView mapView) {
		super(mapView);
		this._dm = parent;
	}

	protected void commitMove(List allMembers) {
		boolean playSoundForPlayers = false;
		MapInstrument_FogOfWar fow = this._dm.peekFowInstrument();
		DMMapModel modelSubscription = (DMMapModel) this._dm.accessMapViewNative().accessMap();
		List shapes = FogOfWarActivityMonitor.buildShapes(modelSubscription, false);
		// Outside initiative the movement path is dropped after it has been read; during
		// initiative it is kept.
		boolean nullFirst = !this._dm.accessGame().isInInit();
		boolean repaintNeeded = false;
		Set mobs = new HashSet();
		for (Iterator creatureIterator = allMembers.iterator(); creatureIterator.hasNext();)
		{
			CreatureInPlay creature = (CreatureInPlay) creatureIterator.next();
			// The distance must be read before setMovement(null) below, which discards the path it
			// comes from.
			int distance = creature.getMovement().resolveDistance(this._dm.accessCountDiagonalAsExtra());
			if (nullFirst)
			{
				creature.setMovement(null);
			}
			if (distance > 0)
			{
				this._dm.addToGameLog(GameLogTokenFactory.buildMovement(this._dm, creature, distance));
			}
			if (creature.determineIfCreatureIsVisible(this._dm))
			{
				playSoundForPlayers = true;
			}
			// OR-ing the results means that if any one creature needs a fog update, prompt runs
			// once after the loop.
			repaintNeeded |= fow.activityMonitor.consider(creature, shapes);
			mobs.add(creature.peekUIN());
		}
		// Players hear the sound only if at least one moved creature is visible to them; otherwise
		// the sound plays through accessSound alone.
		if (playSoundForPlayers)
		{
			this._dm.playSoundOnGMandPCs((byte) 30);
		}
		else
		{
			this._dm.accessSound().play((byte) 30);
		}
		new BroadcastGameTask(this._dm, mobs);
		if (repaintNeeded)
		{
			fow.activityMonitor.prompt();
		}
	}

	protected void cancelMove(AbstractCreatureInPlay aMember) {
		// The static overload dereferences getMovement(), so creatures that have no movement are
		// skipped here.
		if (aMember.getMovement() != null)
		{
			cancelMove(this._dm, aMember);
		}
	}

	/**
	 * Static so that callers can cancel a move without an instrument. The start location is read
	 * from the movement before the movement is cleared, so these two steps cannot swap.
	 */
	public static void cancelMove(DM dm, AbstractCreatureInPlay aMember) {
		dm.addToGameLog(GameLogTokenFactory.buildMovementCancel(aMember));
		aMember.setLocation(aMember.getMovement().accessStartOfPath());
		aMember.setMovement(null);
		new BroadcastGameTask(dm, new HashSet(Collections.singletonList(aMember.peekUIN())));
		dm.playSoundOnGMandPCs((byte) 0);
		GenericMapView mapView = dm.accessMapView();
		mapView.repaint();
		mapView.refreshInstrumentDropBar();
	}

	/**
	 * Every creature may be moved with this instrument.
	 */
	protected boolean allowMove(AbstractCreatureInPlay gameEffector) {
		return true;
	}
}
