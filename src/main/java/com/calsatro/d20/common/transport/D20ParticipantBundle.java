/*
 * Keeps the judge and an ordered player list, and calls every registered watcher on the Swing
 * thread after each change. move copies the judge and the active players into a
 * D20ParticipantMover for sending. merge applies a received mover: it takes the judge's name, sets
 * each known player active only if the mover lists it, and appends players the bundle lacks. Name
 * lookups build a throwaway player and rely on D20Participant equality, so the match is on name
 * and player type only. Each method that changes players ends by calling updateWatchers.
 */
package com.calsatro.d20.common.transport;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class D20ParticipantBundle implements Serializable {

	public interface Watcher {
		public void watch(D20ParticipantBundle bundle);
	}

	/**
	 * Filled by watch and walked by the runnable that updateWatchers posts.
	 */
	private final ArrayList<Watcher> watchers = new ArrayList<Watcher>();

	private final D20Participant judge;
	private final ArrayList<D20Participant> players;

	public D20ParticipantBundle(String judge) {
		this.judge = new D20Participant(judge, D20Participant.Type.Judge);
		this.players = new ArrayList<D20Participant>();
	}

	/**
	 * contains uses name-and-type equality. Example: bundle {A, B} merged with mover {B, C} leaves
	 * A inactive, B active and C appended. Players missing from the mover are deactivated, never
	 * removed. New players are added as the mover's own objects, with whatever flag those objects
	 * carry.
	 */
	public synchronized void merge(D20ParticipantMover mover) {
		this.judge.setName(mover.getJudge().getName());

		final ArrayList<D20Participant> activePlayers = mover.getPlayers();
		for (D20Participant existing : this.players) {
			boolean isActive = activePlayers.contains(existing);
			existing.setActive(isActive);
		}

		for (D20Participant newPlayer : activePlayers) {
			if (!this.players.contains(newPlayer)) this.players.add(newPlayer);
		}

		this.updateWatchers();
	}

	/**
	 * Packages the judge and the active players for transfer.
	 */
	public synchronized D20ParticipantMover move() {
		// The capacity is the player count, an upper bound on how many can be active.
		final ArrayList<D20Participant> active = new ArrayList<D20Participant>(this.players.size());
		for (D20Participant player : this.players) {
			if (player.isPlayer() && player.isActive()) {
				active.add(player);
			}
		}

		// The mover holds this bundle's judge object itself, not a copy.
		return new D20ParticipantMover(this.judge, active);
	}

	public void watch(Watcher watcher) {
		this.watchers.add(watcher);
	}

	public D20Participant getJudge() {
		return this.judge;
	}

	/**
	 * Returns a new list holding the judge first, followed by the players.
	 */
	public synchronized List<D20Participant> accessJudgeAndPlayers() {
		// The unmodifiable view is copied into a new list so that inserting the judge at index 0
		// is allowed. The caller gets a snapshot.
		final ArrayList<D20Participant> list = new ArrayList<D20Participant>(this.accessPlayers());
		list.add(0, this.getJudge());
		return list;
	}

	/**
	 * Protect against external mutation.
	 */
	public synchronized List<D20Participant> accessPlayers() {
		// The wrapper is a live view, not a copy, so later adds and removes show through it.
		return Collections.unmodifiableList(this.players);
	}

	/**
	 * An unknown name creates a new player, which starts active, through addPlayer; that call also
	 * notifies the watchers. A known name is reactivated in place.
	 */
	public synchronized D20Participant activatePlayer(String string) {
		D20Participant jpn = this.accessPlayer(string);
		if (null == jpn) return this.addPlayer(string);

		jpn.setActive(true);
		this.updateWatchers();
		return jpn;
	}

	/**
	 * Returns false and notifies no one when no player has that name.
	 */
	public synchronized boolean deactivatePlayer(String string) {
		D20Participant jpn = this.accessPlayer(string);
		if (null != jpn) {
			jpn.setActive(false);
			this.updateWatchers();
			return true;
		}

		return false;
	}

	public synchronized D20Participant addPlayer(String name) {
		D20Participant player = new D20Participant(name, D20Participant.Type.Player);
		this.players.add(player);
		this.updateWatchers();
		return player;
	}

	public synchronized boolean containsPlayer(String name) {
		return null != this.accessPlayer(name);
	}

	public synchronized D20Participant accessPlayer(String name) {
		// This key exists only for equals. The result is the first player with the same name, or
		// null.
		D20Participant key = new D20Participant(name, D20Participant.Type.Player);
		for (D20Participant player : this.players) {
			if (player.equals(key)) {
				return player;
			}
		}

		return null;
	}

	public synchronized boolean removePlayer(String name) {
		// Scans from the end and removes only the last matching entry. Index-based removal avoids
		// changing the list under an iterator.
		int i = this.players.size();
		while (i-- > 0) {
			D20Participant player = this.players.get(i);
			if (player.isPlayer() && name.equals(player.getName())) {
				this.players.remove(i);
				this.updateWatchers();
				return true;
			}
		}
		return false;
	}

	private void updateWatchers() {
		final D20ParticipantBundle that = this;
		// Each watcher runs in its own try, so one that throws is logged and the rest still get
		// called. The log message names the watcher but does not include the exception.
		D20LF.swingSafe(new SafeRunnable("updateWatchers") {

			@Override
			protected void safeRun() {
				for (Watcher watcher : that.watchers) {
					try {
						watcher.watch(that);
					} catch (Exception e) {
						LoggingManager.severe(D20ParticipantBundle.class, "Failed to update watcher: " + watcher);
					}
				}
			}

		}, false);
	}
}
