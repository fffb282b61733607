package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.List;

/**
 * The local side of the content table: the products downloaded into the staging directory of
 * the Downloads gump.
 */
final class MyContentWrap {
	private final DownloadedContentGump gump;

	MyContentWrap(DownloadedContentGump gump) {
		this.gump = gump;
	}

	/**
	 * Deletes each product's content file with the info and thumbnail files beside it, then has
	 * the gump rescan. Products that are only in the archive are skipped.
	 */
	void deleteProducts(List<DownloadedProduct> products) {
		for (DownloadedProduct product : products) {
			File file = product.peekFile();
			if (null == file)
				continue;
			try {
				FileLibrary.deleteOrThrow(file);
			} catch (Exception e) {
				LoggingManager.severe(MyContentWrap.class, "Unable to delete Content file: " + file, e);
			}
			MarketplaceContentLibrary.defineInfoFile(file).delete();
			MarketplaceContentLibrary.defineThumbnailFile(file).delete();
		}
		this.gump.refresh();
	}
}
