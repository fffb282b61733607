/*
 * Identifies a stored handout by its short ID and carries a display name that setName can change
 * later.
 */
package com.calsatro.d20.common.handout;

import com.calsatro.d20.dm.handout.StoredHandoutReference;

import java.io.Serializable;

public class HandoutIdentifier implements Serializable {
	private final short id;
	private String name;

	public HandoutIdentifier(StoredHandoutReference ref) {
		this.id = ref.accessID();
		this.name = ref.getName();
	}

	public short getID() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String string) {
		this.name = string;
	}

	/**
	 * Equality and hashCode use only the ID. Renaming therefore never changes which gumps or hash
	 * lookups match this identifier.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof HandoutIdentifier)) {
			return (this.id == ((HandoutIdentifier) obj).id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return new Short(this.id).hashCode();
	}
}
