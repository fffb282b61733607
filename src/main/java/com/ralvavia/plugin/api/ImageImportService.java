package com.ralvavia.plugin.api;

import com.calsatro.res.server.RESServer;

import java.io.File;

/**
 * Lets an importer add images to the campaign's resources.
 */
public interface ImageImportService {
	RESServer accessRES();

	/**
	 * The campaign's resource folder; each category is a sub folder of it.
	 */
	File getRESLocation();

	/**
	 * Tells the application that resources changed on disk, so cached images are reloaded.
	 */
	void recognizeResourceRefresh();
}
