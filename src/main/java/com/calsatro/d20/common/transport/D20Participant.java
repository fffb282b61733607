/*
 * A serializable session participant with a name, a fixed role (player or judge) and an active
 * flag that only a player can change. Equality and the hash code both use only the name and the
 * role, so toggling the active flag never changes identity. Calling setName does change both, so
 * an object stored under its old name stops matching lookups that use the new one. toString and
 * declareTooltip build the same role, name and inactive text, as plain text and as a tooltip
 * string.
 */
package com.calsatro.d20.common.transport;

import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;

public final class D20Participant implements Serializable {
	private String name;
	private final Type type;

	/**
	 * The constructor starts every participant as active, so a judge stays active for good.
	 */
	private boolean active;//Only viable when type==Type.Player

	public enum Type {

		Player,
		Judge;

		private static final Type[] VALUES = { Player, Judge };
	}

	public D20Participant(String name, D20Participant.Type species) {
		this.name = name;
		this.type = species;
		this.active = true;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public D20Participant.Type getType() {
		return this.type;
	}

	public boolean isPlayer() {
		return this.type == D20Participant.Type.Player;
	}

	/**
	 * Synchronized together with isActive, so that threads see each other's writes to the flag.
	 * For a judge, every call, including setActive(true), only logs a warning and leaves the flag
	 * as it was.
	 */
	public synchronized void setActive(boolean isActive) {
		if (!this.isPlayer()) {
			LoggingManager.warn(D20Participant.class, "Ignoring attempt to set Judge to not active");
		} else {
			this.active = isActive;
		}
	}

	public synchronized boolean isActive() {
		return this.active;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme over name then type, with null counting as 0. It
		// covers the same two fields that equals compares, so equal objects hash alike.
		int result = 1;
		result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
		result = 31 * result + (this.type == null ? 0 : this.type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (this.getClass() != obj.getClass()) {
			return false;
		} else {
			D20Participant other = (D20Participant) obj;
			if (this.name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!this.name.equals(other.name)) {
				return false;
			}

			if (this.type == null) {
				if (other.type != null) {
					return false;
				}
			} else if (!this.type.equals(other.type)) {
				return false;
			}

			return true;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// For example, an inactive player named Rogue prints as "Player Rogue (inactive)".
		if (this.isPlayer()) {
			builder.append("Player ");
		} else {
			builder.append("Judge ");
		}

		builder.append(this.name);
		if (!this.isActive()) {
			builder.append(" (inactive)");
		}

		return builder.toString();
	}

	/**
	 * Gives the same content as toString: role text, the name in bold and, if inactive, a line
	 * break and italic "inactive". conclude() returns the finished string.
	 */
	public String declareTooltip() {
		HTMLTooltip tooltip = new HTMLTooltip();
		if (this.isPlayer()) {
			tooltip.append("Player ");
		} else {
			tooltip.append("Judge ");
		}

		tooltip.bold(this.name);
		if (!this.isActive()) {
			tooltip.br().italic("inactive");
		}

		return tooltip.conclude();
	}
}
