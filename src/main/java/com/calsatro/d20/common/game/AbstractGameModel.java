/*
 * Abstract base for a game model that answers creature queries (by team, by UIN, and by neighbour
 * in ascending UIN order) on top of getAllCreatures, getActives and getPassives, which the
 * subclass supplies, and that fans out change alerts to two listener lists. Every query rebuilds
 * its answer from those lists on each call, so nothing here is cached or goes stale. Model
 * listeners are created lazily, round listeners in the constructor, and a flag can mute only the
 * population alert.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.init.GenericInitModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractGameModel implements GenericInitModel {

	protected AbstractGameModel() {
		gameRoundListeners = new ArrayList();
	}

	/**
	 * Matches on the template's team byte and returns a new list, which is empty when no creature
	 * is on that team.
	 */
	public ArrayList<AbstractCreatureInPlay> getAllCreatures(byte team) {
		ArrayList<AbstractCreatureInPlay> out = new ArrayList<AbstractCreatureInPlay>();

		for (AbstractCreatureInPlay creature : getAllCreatures()) {
			if (creature.getTemplate().getTeam() == team)
				out.add(creature);
		}

		return out;
	}

	/**
	 * The LinkedHashSet collapses duplicates and keeps first-seen order, so creatures on teams 2,
	 * 1, 2 give {2, 1}.
	 */
	public Set<Byte> getAllTeams() {
		Set<Byte> teams = new LinkedHashSet<Byte>();

		for (AbstractCreatureInPlay creature : getAllCreatures())
			teams.add(new Byte(creature.getTemplate().getTeam()));

		return teams;
	}

	/**
	 * Actives are scanned first and may hold non-creature actors, which are skipped; passives are
	 * scanned only when no active matches, and the first match wins, so null means neither list
	 * holds that UIN.
	 */
	public GenericCreatureModel accessCreatureByUIN(long UIN) {
		for (Object actor : getActives()) {
			if (actor instanceof AbstractCreatureInPlay) {
				AbstractCreatureInPlay aciip = (AbstractCreatureInPlay) actor;

				if (aciip.getUIN() == UIN)
					return aciip;
			}
		}

		for (AbstractCreatureInPlay passive : getPassives()) {
			if (passive.getUIN() == UIN) {
				return passive;
			}
		}

		return null;
	}

	/**
	 * The sort runs on a copy, so the list returned by getAllCreatures keeps its own order.
	 */
	public ArrayList<AbstractCreatureInPlay> buildAllCreaturesInAscendingUINOrder() {
		ArrayList<AbstractCreatureInPlay> ingredients = new ArrayList<AbstractCreatureInPlay>(getAllCreatures());

		Collections.sort(ingredients, new CreatureByUINComparator());

		return ingredients;
	}

	/**
	 * Returns the creature after the given UIN in ascending UIN order and wraps from the last back
	 * to the first: with UINs 3, 7, 9, the next of 7 is 9 and the next of 9 is 3. An unknown UIN,
	 * or an empty model, ends in IllegalArgumentException.
	 */
	public final GenericCreatureModel accessNextCreature(long uin) {
		ArrayList<AbstractCreatureInPlay> creatures = buildAllCreaturesInAscendingUINOrder();

		boolean readyForTheUnknown = false;
		search: {
			// With a single creature it is returned without checking that its UIN matches the
			// argument.
			if (creatures.size() == 1) {
				readyForTheUnknown = true;
			} else {
				Iterator<AbstractCreatureInPlay> iter = creatures.iterator();
				while (iter.hasNext()) {
					if (uin == ((GenericCreatureModel) iter.next()).getUIN()) {

						if (iter.hasNext()) {
							return (GenericCreatureModel) iter.next();
						}

						// last in order, wrap around to the first
						readyForTheUnknown = true;

						break search;
					}
				}
			}
		}

		if (readyForTheUnknown)
			return creatures.get(0);

		throw new IllegalArgumentException("Mob does not exist by UIN: " + uin);
	}

	/**
	 * Mirror of accessNextCreature that scans from the end and wraps from the first to the last:
	 * with UINs 3, 7, 9, the previous of 7 is 3 and the previous of 3 is 9.
	 */
	public final GenericCreatureModel accessPrevCreature(long uin) {
		ArrayList<AbstractCreatureInPlay> creatures = buildAllCreaturesInAscendingUINOrder();

		boolean readyForTheUnknown = false;
		search: {
			int listSize = creatures.size();
			if (listSize == 1) {
				readyForTheUnknown = true;
			} else {
				for (int index = listSize - 1; index >= 0; index--)
					if (uin == ((GenericCreatureModel) creatures.get(index)).getUIN()) {

						if (index > 0) {
							return (GenericCreatureModel) creatures.get(index - 1);
						}

						// first in order, wrap around to the last
						readyForTheUnknown = true;

						break search;
					}
			}
		}

		if (readyForTheUnknown)
			return creatures.get(creatures.size() - 1);

		throw new IllegalArgumentException("Mob does not exist by UIN: " + uin);
	}

	/**
	 * Synchronized on the model, and returns a new list of the creatures whose inLimbo() is true.
	 */
	public synchronized Collection getCreaturesInLimbo() {
		List<AbstractCreatureInPlay> out = new ArrayList<AbstractCreatureInPlay>();

		for (AbstractCreatureInPlay creature : getAllCreatures()) {
			if (creature.inLimbo())
				out.add(creature);
		}

		return out;
	}

	/**
	 * Transient and created on first registration, which is why every notify method that reads it
	 * checks for null.
	 */
	private transient ArrayList gameModelListeners;

	public void addGameModelListener(GameModelListener gml) {
		if (gameModelListeners == null)
			gameModelListeners = new ArrayList();
		gameModelListeners.add(gml);
	}

	private final transient ArrayList gameRoundListeners;

	public void addGameRoundListener(GameRoundListener grl) {
		gameRoundListeners.add(grl);
	}

	/**
	 * Mutes notifyPopulationChanged only; the actives and init-mode alerts still fire while it is
	 * set.
	 */
	private transient boolean suppressPopulationChanged = false;

	public void suppressAlert_PopulationChanged(boolean suppress) {
		suppressPopulationChanged = suppress;
	}

	public void notifyPopulationChanged() {
		if (!suppressPopulationChanged && gameModelListeners != null)
			for (Iterator i = gameModelListeners.iterator(); i.hasNext();) {
				GameModelListener gml = (GameModelListener) i.next();
				gml.populationChanged(this);
			}
	}

	public void notifyActivesChanged() {
		if (gameModelListeners != null)
			for (Iterator i = gameModelListeners.iterator(); i.hasNext();) {
				GameModelListener gml = (GameModelListener) i.next();
				gml.activesChanged(this);
			}
	}

	public void notifyInitModeChanged() {
		if (gameModelListeners != null)
			for (Iterator i = gameModelListeners.iterator(); i.hasNext();) {
				GameModelListener gml = (GameModelListener) i.next();
				gml.initModeChanged(this);
			}
	}

	/**
	 * No null check is needed here, because the constructor always creates this list.
	 */
	public void notifyGameRoundChanged() {
		for (Iterator i = gameRoundListeners.iterator(); i.hasNext();) {
			GameRoundListener grl = (GameRoundListener) i.next();
			grl.gameRoundAdvanced();
		}
	}
}
