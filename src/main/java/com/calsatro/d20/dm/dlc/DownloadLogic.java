/*
 * Runs one marketplace download on whatever thread calls run, in order: prompt for the password,
 * connect, resolve the product with the lookup, have the catalog prepare it, write the info file,
 * download, report success and refresh the gump. Progress and every outcome go to the listener as
 * messages rather than being thrown to the caller. The GMLive is made before the try, so the
 * finally disconnects it on each exit from the try. The stopper is checked once here and is also
 * handed to the download itself.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.Optional;
import java.util.function.Function;

/**
 * Downloads one product from the marketplace archive into the staging directory. It logs on with
 * the password the GM types, finds the product through the lookup, writes the info file beside
 * the content and has the Downloads gump rescan. The stopper cancels it.
 */
final class DownloadLogic implements Runnable {
	private final DownloadedContentGump aspect;
	private final Function<GMLive, Optional<ProductMetaData>> lookup;
	private final Stoppable stopper;
	private final ProgressListener listener;

	DownloadLogic(DownloadedContentGump aspect, Function<GMLive, Optional<ProductMetaData>> lookup, Stoppable stopper,
			ProgressListener listener) {
		this.aspect = aspect;
		this.lookup = lookup;
		this.stopper = stopper;
		this.listener = listener;
	}

	@Override
	public void run() {
		DM dm = this.aspect.dm();
		GMLive live = GMLive.trivial(dm);
		try {
			String password = MarketplaceLoginWRP.obtainPW(MarketplaceLoginWRP.buildForMarketplace(dm),
					dm.accessAppBlockerView());
			live.connect(this.listener, password);
			Optional<ProductMetaData> found = this.lookup.apply(live);
			// A missing product ends the run with a message only; no file is written, and the
			// finally still disconnects.
			if (!found.isPresent()) {
				this.listener.updateMessage("Product not found in the Marketplace.");
				return;
			}
			ProductMetaData product = found.get();
			File file = ContentMarketplaceWRP.resolveLocalEncryptedFile(product);
			FileLibrary.ensurePathExists(file);
			this.listener.updateMessage("Preparing...");
			CatalogServices catalog = live.peekCatalog();
			DLCDownloadData data = catalog.prepareProductForDownload(product.getId());
			// This stop check comes after the server has prepared the download but before any
			// local file is written, so a cancel here leaves no info file behind.
			this.stopper.throwIfDead();
			XML.toXML(new DownloadedProductInfo(product), MarketplaceContentLibrary.defineInfoFile(file));
			ContentMarketplaceWRP.performSmartDownload(data, file, this.listener, this.stopper, catalog);
			// The result is sent as the constant's ordinal, so the value sent depends on the
			// constant order in DLCDownloadResult.
			catalog.notifyOnDownloadComplete(product.getId(), CatalogServices.DLCDownloadResult.SUCCESS.ordinal(),
					"Successfully downloaded product: " + product.getName());
			this.listener.updateProgress(100, "Download complete.");
			// The gump is refreshed only on success, so its rescan can list the new file.
			this.aspect.refresh();
		} catch (UserCancelledException | Stoppable.DeathSignaledException e) {
			this.listener.updateProgress(0, "Download canceled.");
		} catch (Exception e) {
			// Every other failure is logged and its message shown, and then the finally
			// disconnects.
			LoggingManager.severe(DownloadLogic.class, "Failed to download", e);
			this.listener.updateMessage("Failed to download: " + e.getMessage());
		} finally {
			live.disconnect();
		}
	}
}
