/*
 * Declares the GM-side resource store: rescanning category directories for changes, reading and
 * replacing a category's listing, resolving entities to IDs and files, answering players' manifest
 * and data requests, holding client keys, and exporting entities to a directory or importing them
 * from an archive.
 */
package com.calsatro.res.server;

import com.calsatro.common.util.GlavBall;
import com.calsatro.res.ManifestData;
import com.calsatro.res.RESCommon;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.util.CryptPacket;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * The GM's store of resource entities (images and such), kept in one directory per category.
 */
public interface RESServer extends RESCommon {
	public String getServerOwner();

	public void putClientKey(String userID, CryptPacket keySetEncrypted);

	public CryptPacket findCryptPacket(String commonKey);

	public boolean scanForChanges(String category) throws IOException;

	public boolean scanAllForChanges() throws IOException;

	public Collection<RESEntity> getListing(String category) throws IOException;

	public void updateListing(String category, Collection<RESEntity> listing) throws IOException;

	public short getID(String category, String filenameKey) throws IOException, UnknownEntityException;

	public File getEntityFile(String category, short id) throws IOException, UnknownEntityException;

	/**
	 * Same call as the remote interface's but answered locally, so it declares no transport error;
	 * the three md5 arguments mean what they mean there.
	 */
	public ManifestData fetchManifest(String category, String givenMD5, String packedTrades, String peerHash) throws IOException;

	public byte[] fetchEntityData(String category, short id) throws IOException, UnknownEntityException;

	public void exportCategoryEntitiesToDirectory(ResExportables input, File directory) throws IOException, UnknownEntityException;

	/**
	 * The returned wiring maps each imported entity's ID in the archive to the ID it gets here,
	 * per category, so objects imported alongside can be rewired.
	 */
	public ResWiring importCategoryEntities(GlavBall archive, CryptPacket ownerKey, boolean encryption) throws IOException;
}
