/*
 * Collects the image resource IDs of creatures, taken from templates or from the creatures placed
 * on maps, into a set and passes that set to the base class's addIDs under the category code
 * "CTR".
 */
package com.calsatro.d20.dm.portable;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.res.server.CategoryExportEntities;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The creature images to export with creatures or maps. Their items are exported by
 * D20PortableExport_Items.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class D20PortableExport_Creatures extends CategoryExportEntities {
	public D20PortableExport_Creatures() {
		super("CTR");
	}

	public void addCreatures(List<CreatureTemplate> templates) {
		// A set, so an image shared by several templates is added once.
		Set<Short> imageIDs = new HashSet<Short>();
		for (CreatureTemplate template : templates)
			imageIDs.add(Short.valueOf(template.getImageID()));
		this.addIDs(imageIDs);
	}

	// Takes a raw list whose elements are cast to GenericMapModel; an element of any other type
	// throws ClassCastException.
	public void addMapCreatures(List models) {
		Set<Short> imageIDs = new HashSet<Short>();
		for (Iterator i = models.iterator(); i.hasNext();) {
			GenericMapModel map = (GenericMapModel) i.next();

			for (Iterator j = map.getCreatures().iterator(); j.hasNext();)
				imageIDs.add(Short.valueOf(((AbstractCreatureInPlay) j.next()).getTemplate().getImageID()));
		}
		this.addIDs(imageIDs);
	}
}
