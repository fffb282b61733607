/*
 * Supplies images from the RES server and repairs image references that the server cannot resolve.
 * Each resetMissingImageIDs overload calls fetchEntityData for IDs at or above a threshold. When
 * that throws, it logs a warning and sets the ID to 0. The creature overload also checks each item
 * in its template, and the map overload checks its items, each floor cell and each auto-scaling
 * image.
 */
package com.calsatro.d20.dm;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESServer;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.io.IOException;

public class DMImageProvider extends ImageProvider {
	private final RESServer server;

	public DMImageProvider(RESServer server) {
		this.server = server;
	}

	@Override
	protected Image getEntityAsImage(final String category, final short imageID) throws UnknownEntityException, IOException {
		return server.getEntityAsImage(category, imageID);
	}

	public static void resetMissingImageIDs(RESServer res, AbstractCreatureInPlay aCIP){
		try {
			final short iD = aCIP.getImageID();
			// IDs below 128 are not checked. Any exception from the fetch, not only a missing
			// entity, resets the template's ID to 0.
			if( iD >= 128 )
				res.fetchEntityData("CTR", iD);
		} catch (Exception e) {
			LoggingManager.warn(DM.class, "Resetting missing imageID for "+aCIP);
			aCIP.getTemplate().setImageID((short)0);
		}
		
		// Items are checked even when the creature's own image was reset, because this loop sits
		// outside the try.
		for (ItemTemplate item : aCIP.getTemplate().getItems().accessItems()) {
			resetMissingImageIDs(res, item);
		}
	}

	public static void resetMissingImageIDs(RESServer res, DMMapModel modelToCheck){
		for (ItemInPlay item : modelToCheck.getItems()) {
			resetMissingImageIDs(res, item.accessItem());
		}
		
		// Floor IDs below 256 are skipped. A failure writes 0 into one cell of the array peekFloor
		// returned, leaving other cells unaffected.
		short floor[][] = modelToCheck.peekFloor();
		for(int ii=0;ii<floor.length;++ii){
			for(int jj=0;jj<floor[ii].length;++jj){
				try {
					if( floor[ii][jj] >= 256 )
						res.fetchEntityData("FLR", floor[ii][jj]);
				} catch (Exception e) {
					LoggingManager.warn(DM.class, "Resetting missing imageID for "+ii+","+jj);
					floor[ii][jj] = 0;
				}
			}
		}
		
		// Auto-scaling images are looked up in the "FLR" category like floor tiles, with the same
		// 256 threshold.
		for (AutoScalingImage asi : modelToCheck.accessBundle_AutoScalingImage().accessBundle()) {
			try {
				final short imageID = asi.getID();
				if( imageID >= 256 )
					res.fetchEntityData("FLR", imageID);
			} catch (Exception e) {
				LoggingManager.warn(DM.class, "Resetting missing imageID for "+asi);
				asi.setID((short)0);
			}
		}
	}

	public static void resetMissingImageIDs(RESServer res, ItemTemplate item){
		try {
			final short iD = item.accessImageID();
			if( iD >= 128 )
				res.fetchEntityData("ITEM", iD);
		} catch (Exception e) {
			LoggingManager.warn(DM.class, "Resetting missing imageID for "+item);
			item.assignImageID((short)0);
		}
	}
}
