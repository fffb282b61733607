/*
 * Gathers the image IDs of items for the "ITEM" export category. addMapItems pools the loose items
 * of every map into one batch. It registers each map creature's template items straight away as it
 * meets them. Every collection element must be either a PublicItemInPlay, which is unwrapped to
 * its item template, or an ItemTemplate.
 */
package com.calsatro.d20.dm.portable;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.res.server.CategoryExportEntities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class D20PortableExport_Items extends CategoryExportEntities {
	public D20PortableExport_Items() {
		super("ITEM");
	}

	public void addMapItems(List models) {
		List masterItems = new ArrayList();
		for (Iterator i = models.iterator(); i.hasNext();) {
			GenericMapModel map = (GenericMapModel) i.next();

			masterItems.addAll(map.getItems());

			List cCreatures = map.getCreatures();
			for (Iterator j = cCreatures.iterator(); j.hasNext();) {
				AbstractCreatureInPlay acc = (AbstractCreatureInPlay) j.next();

				// Creature items are registered per creature, before the pooled map items are
				// added at the end.
				this.addCreatureItems(acc.getTemplate());
			}
		}

		addItemIDs(masterItems);
	}

	public void addCreatureItems(CreatureTemplate template) {
		this.addItemIDs(template.getItems().accessItems());
	}

	private void addItemIDs(Collection items) {
		Set mci_ids = new HashSet();
		for (Iterator j = items.iterator(); j.hasNext();) {
			Object mci = j.next();

			ItemTemplate it = null;
			// Any element that is neither type fails the cast with a ClassCastException.
			if (mci instanceof PublicItemInPlay) {
				PublicItemInPlay pii = (PublicItemInPlay) mci;
				it = pii.accessItem();

			} else {
				it = (ItemTemplate) mci;
			}

			short id = it.accessImageID();

			// The set drops repeated IDs within one call, so three items sharing image 7 add 7
			// once.
			mci_ids.add(new Short(id));
		}
		this.addIDs(mci_ids);
	}
}
