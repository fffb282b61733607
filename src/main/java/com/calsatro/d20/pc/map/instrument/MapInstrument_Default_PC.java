/*
 * Acts as the player-side default map tool: it decides whether the local player may move a
 * creature and sends finished or cancelled moves to the server on a background blocker task. A
 * move is allowed only if the creature is actionable by the player's username, and during
 * initiative only for the current creature. transitionCreatureInstances rebinds the clicked
 * creatures to the instances in a new game model, keeping an unfinished move unless that creature
 * has just moved.
 */
package com.calsatro.d20.pc.map.instrument;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.transport.MakeMoveRequest;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MapInstrument_Default_PC extends MapInstrument_Default {

	private final PC pc;

	public MapInstrument_Default_PC(PC pc, GenericMapView mapView) {
		super(mapView);
		this.pc = pc;
	}

	@Override
	protected void commitMove(final List moves) {
		// The task starts its own thread in its constructor, so creating it is enough.
		new MoveTask(moves);
	}

	@Override
	protected void cancelMove(AbstractCreatureInPlay creatureToBeMoved) {
		// A cancel sends a null bundle through the same path as a commit.
		commitMove(null);
	}

	@Override
	protected boolean allowMove(AbstractCreatureInPlay movingRef) {
		if (!movingRef.isActionable(this.pc.accessUsername()))
			return false;

		// During initiative, a missing current creature means no creature may move.
		if (this.pc.accessGame().isInInit()) {
			GenericCreatureModel currentInit = this.pc.accessGame().accessCurrentCreature();
			if (currentInit == null)
				return false;
			return currentInit.matches(movingRef);
		} else {
			return true;
		}
	}

	public final void transitionCreatureInstances(PublicGameModel gameN) {
		if (this.accessMapView().hasMap()) {
			// The left-clicked creature is replaced by the new model's instance with the same UIN.
			// If that creature has just moved, the new instance keeps its position and the old
			// pending path is dropped. Otherwise the stale location and a copy of its movement are
			// carried over. If the creature is gone, the field becomes null and a warning is
			// logged.
			if (null != this._creatureUnderLeftClick) {
				AbstractCreatureInPlay stale = this._creatureUnderLeftClick;
				this._creatureUnderLeftClick = (AbstractCreatureInPlay) gameN.accessCreatureByUIN(this._creatureUnderLeftClick.getUIN());
				if (null != this._creatureUnderLeftClick) {
					Set<Long> moved = gameN.getCreaturesThatJustMoved();
					if (null != moved && moved.contains(this._creatureUnderLeftClick.peekUIN())) {
						LoggingManager.debug(MapInstrument_Default_PC.class, "Creature just moved, dropping old movement");
					} else {
						this._creatureUnderLeftClick.setLocation(stale.getLocation());
						this._creatureUnderLeftClick.setMovement(stale.getMovement().copyTo(this._creatureUnderLeftClick));
					}
				} else {
					LoggingManager.warn(MapInstrument_Default.class, "Creature no longer in game: " + stale);
				}
			}
			// The right-clicked creature is only rebound and becomes null if it has left the game.
			if (null != this._creatureUnderRightClick)
				this._creatureUnderRightClick = (AbstractCreatureInPlay) gameN.accessCreatureByUIN(this._creatureUnderRightClick.getUIN());
		}
	}

	private class MoveTask extends BlockerControl {
		private final List moves;

		private MoveTask(final List moves) {
			// The fields are assigned before startThread, so work always sees the moves list.
			super("FreeMoveTask", "Moving...", MapInstrument_Default_PC.this.pc.accessAppBlockerView(), false);
			this.moves = moves;
			setBlockDelay(0);
			startThread();
		}

		/**
		 * Builds one MakeMoveRequest per mover from its UIN, location and movement, and a null
		 * moves list yields a null bundle. A transport failure is only logged, with no retry.
		 */
		protected void work() {
			List<MakeMoveRequest> moveBundle = null;
			if (this.moves != null) {
				moveBundle = new ArrayList<>(this.moves.size());
				for (AbstractCreatureInPlay mover : (List<AbstractCreatureInPlay>) this.moves) {
					Long uin = new Long(mover.getUIN());
					moveBundle.add(new MakeMoveRequest(uin, mover.getLocation(), mover.getMovement()));
				}
			}

			try {
				MapInstrument_Default_PC.this.pc.accessStub().makeMove(moveBundle);
			} catch (TransportException e) {
				LoggingManager.warn(MapInstrument_Default_PC.class, "MoveTask failed", e);
			}
		}
	}
}
