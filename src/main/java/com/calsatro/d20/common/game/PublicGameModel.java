/*
 * Serializable snapshot of the public game state: actives, passives, current creature, round,
 * time, focus, display options and rules. A receiving copy is refreshed with mimic, which replaces
 * lists and settings from a newer snapshot while carrying over in-progress movement paths that the
 * newer snapshot would otherwise drop. mimic copies most fields, but leaves units, countExtra,
 * participants and creaturesThatJustMoved as they were, and then fires a population alert.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.common.transport.D20ParticipantMover;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PublicGameModel extends AbstractGameModel implements Serializable {

	public PublicGameModel(boolean inInit, ArrayList actives, ArrayList passives,
			GenericCreatureModel currentCreature, Point focus, short currentRound, String time, String[] customDefense,
			String units, boolean countExtra, D20ParticipantMover participants, boolean showRotatedPic,
			boolean showRotatedArrow, boolean rotateInverted, List<Long> naturalCreatureOrder,
			AdditionalRules additionalRules, Set<Long> creaturesThatJustMoved) {
		this.inInit = inInit;
		this.actives = actives;
		this.passives = passives;
		// The current creature is kept only in init mode; outside it, this field is always null.
		this.currentCreature = inInit ? currentCreature : null;
		this.focus = focus;
		this.currentRound = currentRound;
		this.time = time;
		this.customDefense = customDefense;
		this.units = units;
		this.countExtra = countExtra;
		this.participants = participants;
		this.showRotatedPic = showRotatedPic;
		this.showRotatedArrow = showRotatedArrow;
		this.rotateInverted = rotateInverted;
		this.naturalCreatureOrder = naturalCreatureOrder;
		this.additionalRules = additionalRules;
		this.creaturesThatJustMoved = creaturesThatJustMoved;
	}

	/**
	 * Empty model with both lists present and an immutable empty creature order; every other field
	 * keeps its default null, false or 0.
	 */
	public PublicGameModel() {
		this.actives = new ArrayList();
		this.passives = new ArrayList();
		this.naturalCreatureOrder = Collections.emptyList();
	}

	private GenericCreatureModel currentCreature;

	private boolean inInit;

	private ArrayList actives;
	private ArrayList passives;

	private Point focus;

	private short currentRound;

	private String time;

	private String[] customDefense;

	private String units;

	private boolean countExtra;

	private D20ParticipantMover participants;

	private boolean showRotatedPic;
	private boolean showRotatedArrow;
	private boolean rotateInverted;

	private List<Long> naturalCreatureOrder;

	private AdditionalRules additionalRules;

	private Set<Long> creaturesThatJustMoved;

	public Set<Long> getCreaturesThatJustMoved() {
		return creaturesThatJustMoved;
	}

	public List<Long> getNaturalCreatureOrder() {
		return naturalCreatureOrder;
	}

	public D20ParticipantMover accessParticipants() {
		return participants;
	}

	public String accessUnits() {
		return units;
	}

	public boolean accessCountExtra() {
		return countExtra;
	}

	public String[] getCustomDefense() {
		return customDefense;
	}

	public final String accessTime() {
		return time;
	}

	public boolean isInInit() {
		return inInit;
	}

	public short accessCurrentRound() {
		return currentRound;
	}

	public ArrayList getActives() {
		return actives;
	}

	public ArrayList getPassives() {
		return passives;
	}

	/**
	 * Adds the creatures filtered from actives first and then all passives, without filtering the
	 * passives.
	 */
	public ArrayList getAllCreatures() {
		ArrayList out = new ArrayList();
		out.addAll(getActiveCreatures());
		out.addAll(passives);

		return out;
	}

	/**
	 * Actives may hold non-creature actors; only PublicCreatureInPlay entries are kept.
	 */
	public ArrayList getActiveCreatures() {
		ArrayList out = new ArrayList();
		for (Object actor : getActives())
			if (actor instanceof PublicCreatureInPlay)
				out.add(actor);

		return out;
	}

	/**
	 * Copies are handed out and stored, so callers can never move the model's own focus point.
	 */
	public Point getFocus() {
		if (this.focus == null)
			return null;
		return new Point(this.focus);
	}

	public void setFocus(Point focus) {
		if (focus == null)
			this.focus = null;
		else
			this.focus = new Point(focus);
	}

	public GenericCreatureModel accessCurrentCreature() {
		return this.currentCreature;
	}

	public boolean isShowRotatedPic() {
		return showRotatedPic;
	}

	public boolean isShowRotatedArrow() {
		return showRotatedArrow;
	}

	public boolean isRotateInverted() {
		return rotateInverted;
	}

	public AdditionalRules getAdditionalRules() {
		return additionalRules;
	}

	/**
	 * Per-creature record, taken before a refresh, of its movement model, its map UIN, and a copy
	 * of its location at that moment.
	 */
	private static class MoveMemory {
		private final MapObjectMovementModel movement;
		private final Long mapUIN;
		private final Point location;

		private MoveMemory(MapObjectMovementModel movement, AbstractCreatureInPlay actor) {
			this.movement = movement;
			this.mapUIN = actor.getMapUIN();
			this.location = new Point(actor.getLocation());
		}
	}

	/**
	 * Keyed by UIN, and creatures with no movement are skipped; when the same UIN appears in both
	 * actives and passives, the later call overwrites the earlier entry.
	 */
	private static void rememberMovements(Map<Long, MoveMemory> movements, Collection<?> objects) {
		for (Object member : objects) {
			if (member instanceof AbstractCreatureInPlay) {
				AbstractCreatureInPlay actor = (AbstractCreatureInPlay) member;
				MapObjectMovementModel movement = actor.getMovement();
				if (null != movement) {
					MoveMemory mm = new MoveMemory(movement, actor);
					movements.put(actor.getUIN(), mm);
					LoggingManager.debug(PublicGameModel.class,
							"Remembered movement for: " + actor + "; " + actor.getMovement());
				}
			}
		}
	}

	/**
	 * A remembered movement is reapplied only if the creature did not just move, a memory exists,
	 * it is on the same map, and its new location equals the path's start. For example, a creature
	 * remembered at (4,4) with a path starting at (2,2), and now reported at (2,2), is put back at
	 * (4,4) and given a copy of that path.
	 */
	private static void restoreMovements(Map<Long, MoveMemory> movements, Collection<?> objects,
			Set<Long> creaturesThatJustMoved) {
		for (Object member : objects) {
			if (member instanceof AbstractCreatureInPlay) {
				AbstractCreatureInPlay actor = (AbstractCreatureInPlay) member;
				Long UIN = actor.getUIN();
				if (null != creaturesThatJustMoved && creaturesThatJustMoved.contains(UIN)) {
					LoggingManager.debug(PublicGameModel.class, "Ignoring: " + actor);
					continue;
				}
				MoveMemory mm = movements.get(UIN);
				if (null != mm)
					if (mm.mapUIN.equals(actor.getMapUIN())) {
						if (actor.getLocation().equals(mm.movement.accessStartOfPath())) {
							actor.setLocation(mm.location);
							actor.setMovement(mm.movement.copyTo(actor));
							LoggingManager.debug(PublicGameModel.class,
									"Restored movement for: " + actor + "; " + actor.getMovement());
						}
					}
			}
		}
	}

	/**
	 * Movements must be remembered from the old lists before they are replaced, because the
	 * restore step reads the new lists and matches them to the old ones by UIN.
	 */
	public void mimic(PublicGameModel model) {
		Map<Long, MoveMemory> movements = new HashMap();
		rememberMovements(movements, this.actives);
		rememberMovements(movements, this.passives);

		this.actives = model.actives;
		this.passives = model.passives;
		Set creaturesThatJustMoved = model.getCreaturesThatJustMoved();
		restoreMovements(movements, this.actives, creaturesThatJustMoved);
		restoreMovements(movements, this.passives, creaturesThatJustMoved);

		this.currentRound = model.currentRound;
		this.currentCreature = model.currentCreature;
		this.focus = model.focus;
		this.inInit = model.inInit;
		this.time = model.time;
		this.customDefense = model.customDefense;

		this.showRotatedPic = model.showRotatedPic;
		this.showRotatedArrow = model.showRotatedArrow;
		this.rotateInverted = model.rotateInverted;
		this.naturalCreatureOrder = model.naturalCreatureOrder;

		this.additionalRules = model.additionalRules;

		// This alert is skipped while suppressAlert_PopulationChanged(true) is in effect.
		notifyPopulationChanged();
	}
}
