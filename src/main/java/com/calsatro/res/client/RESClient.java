/*
 * Declares what a player's resource client adds to the shared resource operations: checking given
 * entity IDs of a category, refreshing one or every category manifest, and asking whether an
 * entity is held locally, each of which may fail with a transport error.
 */
package com.calsatro.res.client;

import com.calsatro.res.RESCommon;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.io.IOException;

/**
 * A player's copy of the GM's resource entities, fetched from the GM as needed.
 */
public interface RESClient extends RESCommon {
	public void verifyEntities(String category, short[] entityIds) throws IOException, UnknownEntityException, TransportException;

	public void refreshCategoryManifest(String category) throws IOException, TransportException;

	public void refreshAllCategoryManifests() throws IOException, TransportException;

	public boolean isEntityLocal(String category, short entityId) throws IOException, UnknownEntityException, TransportException;
}
