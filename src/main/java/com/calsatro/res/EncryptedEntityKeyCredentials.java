/*
 * Serializable store of encrypted-key packets per username, seeded with the master user's packet,
 * whose owner becomes the server owner. Lookups go by username or by owner, and all map access is
 * synchronized on the instance.
 */
package com.calsatro.res;

import com.calsatro.util.CryptPacket;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class EncryptedEntityKeyCredentials implements Serializable {
	private final Map<String, CryptPacket> _clientKeys;
	/**
	 * Transient, so a deserialized instance has a null server owner.
	 */
	private final transient String _serverOwner;

	public EncryptedEntityKeyCredentials(final String masterUsername, final CryptPacket cryptPacket) {
		_clientKeys = new HashMap<String, CryptPacket>();

		_serverOwner = cryptPacket.getOwner();
		putClientKey(masterUsername, cryptPacket);
	}

	public String getServerOwner() {
		return _serverOwner;
	}

	public synchronized void putClientKey(final String username, final CryptPacket cryptPacket) {
		_clientKeys.put(username, cryptPacket);
	}

	/**
	 * Returns null when the user has no packet; the miss is logged by findCryptPacket.
	 */
	public synchronized String findClientKey(final String username) {
		CryptPacket cryptPacket = findCryptPacket(username);
		if (null != cryptPacket) {
			return cryptPacket.getKey();
		}
		return null;
	}

	public synchronized CryptPacket findCryptPacket(final String username) {
		CryptPacket packet = _clientKeys.get(username);
		if (null != packet) {
			return packet;
		}
		LoggingManager.warn(EncryptedEntityKeyCredentials.class, "No packet found for Username: " + username);
		return null;
	}

	public synchronized String findOwnerKey(final String owner) {
		if (owner == null) {
			return null;
		}

		// HashMap order is unspecified, so if several packets match the owner, which key is
		// returned is not fixed.
		for (final CryptPacket cryptPacket : _clientKeys.values()) {
			if (cryptPacket.matchesOwner(owner)) {
				return cryptPacket.getKey();
			}
		}

		return null;
	}
}
