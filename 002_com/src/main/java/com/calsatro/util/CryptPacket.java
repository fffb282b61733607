/*
 * Immutable serializable pair of a key string and an owner string; either may be null, and the
 * has-methods report which is present.
 */
package com.calsatro.util;

import java.io.Serializable;

public final class CryptPacket implements Serializable {
	private final String key;
	private final String owner;

	public CryptPacket(String key, String owner){
		super();
		this.key = key;
		this.owner = owner;
	}

	public boolean hasKey() {
		return null != key;
	}

	public boolean hasOwner() {
		return null != owner;
	}

	public String getKey() {
		return key;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * Case-insensitive match; false whenever either side is null.
	 */
	public boolean matchesOwner(String uniqueUserID) {
		return null != uniqueUserID && null != owner && owner.equalsIgnoreCase(uniqueUserID);
	}
}
