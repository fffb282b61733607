package com.calsatro.d20.dm;

import com.calsatro.d20.dm.item.ItemCatalogModel;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;

/**
 * Rewrites the item catalog of a campaign stored by an older version in the current encoding:
 * each line is decoded as ItemTemplate does, unknown properties are dropped, and the items are
 * written back sorted.
 */
class UpgradeLegacyItemsLogic {
	private UpgradeLegacyItemsLogic() {
	}

	static void process(CampaignBootstrap_DM bootstrap) throws Exception {
		File itemsFile = bootstrap.getItemCatalogFile();
		if (!itemsFile.isFile()) {
			LoggingManager.info(UpgradeLegacyItemsLogic.class, "stored/items.dat does not exist");
			return;
		}

		LoggingManager.info(UpgradeLegacyItemsLogic.class, "Upgrading legacy items...");
		ItemCatalogModel.save(ItemCatalogModel.load(itemsFile), itemsFile);
	}
}
