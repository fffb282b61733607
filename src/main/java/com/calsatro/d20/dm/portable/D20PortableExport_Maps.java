/*
 * Builds the "FLR" export category's ID set from a list of maps. The constructor collects floor
 * tile values and then each map's auto-scaling image IDs. The instance is therefore complete once
 * constructed.
 */
package com.calsatro.d20.dm.portable;

import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.res.server.CategoryExportEntities;

import java.awt.Dimension;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class D20PortableExport_Maps extends CategoryExportEntities {
	public D20PortableExport_Maps(List models) {
		super("FLR");

		this.addFloorIDs(models);
		this.addImageIDs(models);
	}

	private void addFloorIDs(List models) {
		Set floorIDs = new HashSet();
		for (Iterator i = models.iterator(); i.hasNext();) {
			GenericMapModel map = (GenericMapModel) i.next();

			Dimension size_map = map.getSize();

			short[][] floors = map.peekFloor();

			// The grid is indexed by row and then by column, and the bounds come from the map
			// size, so the floor array must be at least height by width. A 2×3 map visits 6 cells.
			for (int h = 0; h < size_map.height; h++)
				for (int w = 0; w < size_map.width; w++) {
					// Only values strictly above 0x100 are kept, so a cell holding exactly 0x100
					// is skipped.
					if (floors[h][w] > 0x100) {
						floorIDs.add(new Short(floors[h][w]));
					}
				}
		}
		this.addIDs(floorIDs);
	}

	private void addImageIDs(List models) {
		Set imageIDs = new HashSet();
		for (Iterator i = models.iterator(); i.hasNext();) {
			GenericMapModel map = (GenericMapModel) i.next();

			imageIDs.addAll(map.accessBundle_AutoScalingImage().accessImageIDs());
		}
		this.addIDs(imageIDs);
	}
}
