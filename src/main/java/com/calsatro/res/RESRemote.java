package com.calsatro.res;

import com.calsatro.transport2.common.exceptions.TransportException;

import java.io.IOException;

/**
 * What a player's resource client asks of the GM's resource server over the transport.
 */
public interface RESRemote {
	/**
	 * @param givenMD5 md5 of the caller's manifest of the category, or null if it has none
	 * @param packedTrades md5 of the caller's decryption credentials, or null if it has none
	 * @param peerHash md5 of the caller's ownership data, or null if it has none
	 */
	public ManifestData fetchManifest(String category, String givenMD5, String packedTrades, String peerHash) throws IOException, TransportException;

	public byte[] fetchEntityData(String category, short id) throws IOException, UnknownEntityException, TransportException;
}
