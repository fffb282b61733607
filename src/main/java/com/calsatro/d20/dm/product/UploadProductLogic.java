/*
 * Publishes a product to the marketplace in up to two parts: the description and images go over
 * FTP, and the product archive goes to the server. upload() runs the steps in order. It exports
 * content into a temp folder, uploads the media, then uploads, validates and, on a first upload,
 * gifts the archive. One Stoppable is wired to the blocker's cancel button and passed to every
 * step. A finally block always removes that button and deletes the temp folder. The returned
 * metadata carries the id and the media URLs, which are set even when the FTP part is skipped.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.CreateNewProductWRP;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeTempDir;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class UploadProductLogic {
	private static final Logger LOG = Logger.getLogger(UploadProductLogic.class);

	private final ProductPublisherWRP publisherWrp;
	private final ProductBlueprintModel blueprintModel;

	UploadProductLogic(ProductPublisherWRP publisherWrp, ProductBlueprintModel blueprintModel) {
		this.publisherWrp = publisherWrp;
		this.blueprintModel = blueprintModel;
	}

	ProductMetaData upload() throws UserCancelledException, UserVisibleException {

		// A first upload never shows the options dialog and always does both parts.
		final boolean previouslyUploaded = this.blueprintModel.isUploaded();

		final UploadOptionsWRP optionsWRP = new UploadOptionsWRP();
		if (previouslyUploaded) {
			optionsWRP.showDialog(this.publisherWrp);
			if (optionsWRP.isCancelled()) throw new UserCancelledException("upload options canceled");
		}

		// Example: a first upload gives doFTP and doProduct both true, whatever the options object
		// would report.
		final boolean doFTP = !previouslyUploaded || optionsWRP.doFTP();
		final boolean doProduct = !previouslyUploaded || optionsWRP.doProduct();

		final ProductHandle handle = this.blueprintModel.getHandle();
		final ProductMetaData metaData = this.publisherWrp.peekModel().buildProduct(handle);
		// The id must be set here because uploadDescriptionAndImages builds the media directory
		// from it.
		metaData.setId(handle.getId());

		final BlockerView blocker = this.publisherWrp.peekBlocker();

		final Stoppable stoppable = new Stoppable();
		LAF.Button.introduceCancel(blocker, stoppable);

		// Stays null when doProduct is false; uploadProduct reads the folder only when doProduct
		// is true, so null is never used.
		File resFolder = null;
		try {
			if (doProduct) {
				resFolder = createTempFolder();
				exportFiles(resFolder, blocker, stoppable);
			}

			uploadDescriptionAndImages(metaData, stoppable, doFTP);
			// A stop during the media step is turned into a cancellation here, before the server
			// connection is opened.
			if (!stoppable.stillAlive())
				throw new UserCancelledException("Canceled after FTP");

			uploadProduct(metaData, resFolder, blocker, stoppable, doProduct);

			// The success message is queued on the Swing event thread and lists only the parts
			// that were chosen; it is reached only if no step threw.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					final StringBuilder msg = new StringBuilder("Uploaded successfully:");
					if (doFTP) msg.append("\n - ").append("Description & Images");
					if (doProduct) msg.append("\n - ").append("Product Data");

					D20LF.Dlg.showInfo(UploadProductLogic.this.publisherWrp, msg.toString());
				}
			});

		} finally {

			// A failed delete is only logged, so it cannot replace the upload's own result or
			// exception.
			if (null != resFolder) {
				final boolean deleted = FileLibrary.deleteEntireTree(resFolder);
				if (!deleted) {
					LOG.warn("Failed to delete temp folder: " + resFolder.getAbsolutePath());
				}
			}

			blocker.removeCancelButton();
		}

		return metaData;
	}

	/**
	 * Exports into one folder in a fixed order: the stored maps, creatures and handouts, then the
	 * FLR, CTR and ITEM path lists, then the rules. A stop signal becomes a cancellation, and any
	 * other exception is wrapped as a user-visible preparation failure.
	 */
	private void exportFiles(final File toFolder, final ProgressListener progressListener, final Stoppable keepAliveIndicator) throws UserVisibleException, UserCancelledException {
		final ExportStoredRefLogic[] exportStored = {
				new ExportStoredMapLogic(),
				new ExportStoredCreatureLogic(),
				new ExportStoredHandoutLogic()
		};

		final ExportRESLogic[] exportRes = {
				new ExportRESLogic("FLR", this.blueprintModel.getFlrPaths()),
				new ExportRESLogic("CTR", this.blueprintModel.getCtrPaths()),
				new ExportRESLogic("ITEM", this.blueprintModel.getItemPaths())
		};

		try {
			final DM dm = this.publisherWrp.peekDM();

			for (final ExportStoredRefLogic logic : exportStored) logic.export(dm, this.blueprintModel, toFolder, progressListener, keepAliveIndicator);
			for (final ExportRESLogic logic : exportRes) logic.export(dm, toFolder, progressListener, keepAliveIndicator);

			new ExportRulesLogic(this.blueprintModel.getRules()).export(dm, toFolder, progressListener, keepAliveIndicator);
		} catch (Stoppable.DeathSignaledException dse) {
			throw new UserCancelledException("prep canceled");
		} catch (Exception e) {
			throw new UserVisibleException("Failed to prepare Product archive", e);
		}
	}

	static File createTempFolder() throws UserVisibleException {
		return JudgeTempDir.createTempDir2();
	}

	/**
	 * Collects upload files in a map from remote name to local file, and sets the description,
	 * full-image and thumbnail URLs on the metadata under a directory built from the FTP user and
	 * the product id. Files are uploaded only when doFTP is set. The LinkedHashMap keeps insertion
	 * order: desc.html, then the extra description files, then the image and the thumbnail. A
	 * later entry with the same name replaces an earlier one.
	 */
	private void uploadDescriptionAndImages(final ProductMetaData metaData, final Stoppable stoppable, final boolean doFTP) throws UserVisibleException, UserCancelledException {
		final String id = Integer.toString(metaData.getId());

		final ProductPublisherModel publisherModel = this.publisherWrp.peekModel();

		final Map<String, File> media = new LinkedHashMap<>();

		final String mediaDir = "http://shop.example/marketplace/" + this.publisherWrp.peekModel().getFtpUser() + '/' + id + '/';
		DescriptionPackage dPack = null;

		if (doFTP) {
			dPack = new DescriptionPackage(this.publisherWrp);
			dPack.create(this.blueprintModel, false, this.publisherWrp.peekBlocker(), stoppable);

			media.put("desc.html", dPack.peekDescFile());
			for (File additional : dPack.peekAdditionalFiles())
				media.put(additional.getName(), additional);
		}
		// Set even when the FTP part is skipped, so it points at the description already on the
		// server.
		metaData.setDescriptionURL(mediaDir + "desc.html");

		final String imagePath = this.blueprintModel.getImagePath();
		final File image = ProductPublisherWRP.createConstrainedTemp(new File(imagePath), this.publisherWrp);
		final String imageExt = FileLibrary.getExtension(image);
		// Example: a constrained temp copy with extension png is uploaded as image.png.
		final String imageURL = "image." + imageExt;

		media.put(imageURL, image);
		metaData.setFullImageURL(mediaDir + imageURL);

		final String thumbPath = this.blueprintModel.getThumbPath();
		final String thumbURL;
		// When the thumbnail path equals the image path, no second file is added and the thumbnail
		// URL reuses the image's name.
		if (!thumbPath.equals(imagePath)) {
			final File thumb = ProductPublisherWRP.createConstrainedTemp(new File(thumbPath), this.publisherWrp);
			final String thumbExt = FileLibrary.getExtension(thumb);
			final String thumbName = "thumb." + thumbExt;

			media.put(thumbName, thumb);
			thumbURL = mediaDir + thumbName;
		} else
			thumbURL = mediaDir + imageURL;

		metaData.setThumbnailURL(thumbURL);

		// After bad credentials, the error is shown and the FTP config dialog edits the publisher
		// model. The loop then retries, reading the user and password from the model again.
		// Cancelling the dialog ends the loop with a cancellation. Any other exception from the
		// upload leaves the loop, and the finally block still disposes the description package.
		if (doFTP) try {
			// Retry until the upload succeeds or the user cancels the credentials dialog
			boolean uploaded = false;
			while (!uploaded) {
				try {
					ProductPublisherFTPUtil.upload(
							publisherModel.getFtpUser(),
							publisherModel.peekFtpPass(),
							id,
							media,
							this.publisherWrp.peekBlocker(),
							stoppable);

					uploaded = true;
				} catch (ProductPublisherFTPUtil.BadFTPCredsException bfce) {
					D20LF.Dlg.showError(this.publisherWrp, bfce.getMessage());

					final FTPConfigWRP configWRP = new FTPConfigWRP(publisherModel);
					configWRP.showDialog(this.publisherWrp);
					if (configWRP.isCancelled()) {
						D20LF.Dlg.showError(this.publisherWrp, "You must specify valid FTP credentials to continue. Please contact Support if necessary.");
						throw new UserCancelledException("canceled updating ftp creds");
					}
				}
			}
		} finally {
			if (null != dPack)
				dPack.dispose();
		}
	}

	/**
	 * Connects and always requests an upload key, then always records the upload time and saves
	 * the model, even when only the media part was chosen. A stop becomes a cancellation, other
	 * failures are wrapped, and the connection is always closed.
	 */
	private void uploadProduct(final ProductMetaData metaData, final File resFolder, final ProgressListener progressListener, final Stoppable stoppable, final boolean doProduct) throws UserVisibleException, UserCancelledException {
		final GMLive live = this.publisherWrp.connect();

		try {
			final DLCCreatorServices creator = live.peekCreator();
			final DLCContentUploadKey dlcUploadKey = creator.requestDLCFileUpload(metaData, true);

			if (doProduct) {
				final File resZipFile = CreateNewProductWRP.uploadFolder(dlcUploadKey, metaData, resFolder, progressListener, stoppable);

				validateUpload(metaData, creator, resZipFile);

				// isUploaded is read before setLastUploaded below, so the gift happens only on the
				// product's first upload.
				if (!this.blueprintModel.isUploaded())
					giftProduct(creator, metaData);
			}

			this.blueprintModel.setLastUploaded(System.currentTimeMillis());
			this.publisherWrp.saveModel();

		} catch (Stoppable.DeathSignaledException dse) {
			throw new UserCancelledException(dse.getMessage());
		} catch (final Exception e) {
			throw new UserVisibleException("Failed to upload Product", e);
		} finally {
			live.disconnect();
		}
	}

	/**
	 * The server compares this SHA-256 of the local zip against the uploaded file named by the
	 * metadata's file specifier; a mismatch or an I/O error both become user-visible failures.
	 */
	private void validateUpload(final ProductMetaData metaData, final DLCCreatorServices creator, final File resZipFile) throws UserVisibleException {
		try {
			final String checksum = FileLibrary.sha256File(resZipFile);

			final boolean valid = creator.validateDLCFileUpload(metaData.getFileSpecifier(), checksum);
			if (!valid) throw new UserVisibleException("Failed to validate upload.");
		} catch (IOException ioe) {
			throw new UserVisibleException("Failed to validate upload", ioe);
		}
	}

	private void giftProduct(final DLCCreatorServices creator, final ProductMetaData metaData) throws UserVisibleException {
		// Gifts to the DM's license holder; any entry in the returned collection is treated as a
		// failed gift.
		if (!creator.giftToExactUsernames(metaData.getFileSpecifier(), Collections.singletonList(this.publisherWrp.peekDM().peekLicenseHolder())).isEmpty())
			throw new UserVisibleException("Failed to gift the Product to you.");
	}

}
