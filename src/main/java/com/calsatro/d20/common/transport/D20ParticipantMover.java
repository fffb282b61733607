package com.calsatro.d20.common.transport;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A data transfer class suited to move from server to client, or client to server.
 * 
 */
public final class D20ParticipantMover implements Serializable {

	private final D20Participant judge;
	private final ArrayList<D20Participant> players;

	/**
	 * The list is kept as passed, not copied; merge reads it directly and stores its participants.
	 */
	public D20ParticipantMover(D20Participant judge, ArrayList<D20Participant> userlist) {
		this.judge = judge;
		this.players = userlist;
	}

	public D20Participant getJudge() {
		return this.judge;
	}

	public ArrayList<D20Participant> getPlayers() {
		return this.players;
	}

}
