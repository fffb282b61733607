/*
 * Rewrites a campaign's JPG images by loading each one and writing it back as JPG to the same
 * file. repair walks the campaign's RES folder for files ending in the JPG extension. repairImages
 * walks the entity IDs in a ResWiring and rewrites those whose stored file has a JPG extension. A
 * failure on one image is logged and the rest still run.
 */
package com.calsatro.d20.dm;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.res.server.CategoryImportEntities;
import com.calsatro.res.server.ResWiring;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class JPGRepair {

	private static final Logger LOG = Logger.getLogger(JPGRepair.class);

	static boolean requiresRepair(GameModel model) {
		// Only a model whose version is null needs repair.
		return null==model.getVersion();
	}

	static void repair(DM dm, GameModel model, BlockerView blocker) {
		LOG.warn("Reparing...");
		
		blocker.updateMessage("Gathering legacy JPGs...");
		
		// go through each folder and look for jpg files
		// for each file, load it and then write it back
		List<File> jpgs = FileLibrary.getDirectoryContent(dm.accessCampaignConcrete().getRES(), true, new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(D20ImageUtil.Format.JPG.asExtension());
			}
		});
		
		// The counter is pre-incremented inside the message, so progress reads 1/size through
		// size/size.
		int i=0, size = jpgs.size();
		for (File jpg : jpgs) {
			blocker.updateMessage("Processing legacy JPGs ("+(++i)+"/"+size+")...");
			try {
				LOG.warn("Reparing: "+jpg);
				// The image is fully loaded before writeToFile replaces the same file.
				D20ImageUtil.writeToFile(jpg, D20ImageUtil.loadImage(jpg), dm.accessFrame(), D20ImageUtil.Format.JPG);
			} catch (Exception e) {
				LOG.error("Failed to repair: "+jpg.getAbsolutePath(), e);
			}
		}
	}

	public static void repairImages(DM dm, ResWiring state) {
		for (Map.Entry nextCategory : state.entrySet()) {
			String category = (String) nextCategory.getKey();
			CategoryImportEntities entities = (CategoryImportEntities) nextCategory.getValue();
			
			repairCategory(dm, category, entities);
		}		
	}

	private static void repairCategory(DM dm, String category, CategoryImportEntities entities) {
		// Only the mapping's values are used; each resolves to a file through the DM's RES, and
		// the extension test decides whether it is rewritten.
		for (Short imageID : entities.getMapping().values()) {
			try {
				File res = dm.accessRES().getEntityFile(category, imageID);
				String ext = FileLibrary.getExtension(res);
				if( D20ImageUtil.Format.JPG.matches(ext) ){
					LOG.warn("Repairing: "+res);
					D20ImageUtil.writeToFile(res, D20ImageUtil.loadImage(res), dm.accessFrame(), D20ImageUtil.Format.JPG);
				}
			} catch (Exception e) {
				LOG.error("Failed to repair: "+imageID);
			}
		}
	}
}
