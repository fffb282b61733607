package com.calsatro.d20.common.live.lobby;

/**
 * A game session listed in the lobby: its ID, its name (the channel players join) and the user
 * who owns it. The lobby server sends it as JSON.
 */
public class GameLobbySession {
	private long id;
	private String name;
	private String owner;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String toString() {
		return "GameLobbySession " + id + " (" + name + ", " + owner + ")";
	}
}
