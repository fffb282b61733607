/*
 * Runs the marketplace window where a user browses published products by category, buys them with
 * a gold balance, and downloads them to local files. The constructor builds the panel and starts
 * InitializeLogic on a background thread. That thread writes the user's key file, loads the gold
 * balance and product list, fills the category combo and shows the selected category. Later
 * category changes swap the content area between a welcome page and a master/slave product view.
 * Downloads run off the event thread and fetch each segment of a product, with retries and resume,
 * before joining the segments into one file and checking its MD5.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.CompositeProgressListener;
import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.Stoppable;
import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPHeader;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.lf.BalancedCenterArea;
import com.calsatro.d20.common.live.GoldPurchasedListener;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.LiveConnectionServices;
import com.calsatro.d20.common.live.ServerUnavailableWRP;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.dm.dlc.DownloadedProductInfo;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.GoldServices;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.DLCDownloadSegment;
import com.calsatro.d20server.communications.messages.GoldPurchaseUpdate;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.calsatro.transport2.client.BaseServerStub;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.panel.TiledImagePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Also listens for gold purchases arriving on the live connection, so the balance can refresh
 * while the window is open.
 */
public final class ContentMarketplaceWRP extends MGWindowReadyPanel implements GoldPurchasedListener {

	private static final int WINDOW_HEIGHT = 600;

	private static final String WELCOME_CATEGORY = "Welcome", SEPARATOR_CATEGORY = "-";

	/**
	 * Sentinel passed to showGoldBalance when the server call fails, so the label shows "?"
	 * instead of a number; real balances are never expected to be negative.
	 */
	private static final int NO_GOLD_BALANCE = -1;

	final private LiveConnectionServices live;
	private BlockerView blocker;
	private GoldBalanceArea goldBalanceArea;

	private final CatalogServices catalog;
	private final GoldServices gold;

	/**
	 * Cache of the last product list keyed by product record, kept in server order by the
	 * LinkedHashMap; refreshProducts replaces it while holding its lock, and downloadProduct looks
	 * products up in it.
	 */
	private final Map<Integer, ProductMetaData> productsById;

	private MarketMasterView masterView;

	private JComponent bottomRight;

	/**
	 * Volatile because background workers write it in refreshGoldBalance while other threads read
	 * it through goldBalance().
	 */
	private volatile int goldBalance = 0;

	private JComboBox categoryCombo;
	/**
	 * Static, so the last chosen category outlives this window and is reselected by
	 * refreshProducts the next time the marketplace opens.
	 */
	private static String selectedCategory = null;

	private JComponent slaveContainer;

	private JComponent contentArea;

	public ContentMarketplaceWRP(LiveConnectionServices live,
			boolean trivialVersion) throws LiveConnectionException {
		this.live = live;

		// One server stub serves as both the catalog and the gold interface, so the two casts
		// below assume it implements both.
		BaseServerStub base = live.accessTransport().accessServerStub();
		this.catalog = (CatalogServices) base;
		this.gold = (GoldServices) base;

		this.productsById = new LinkedHashMap<>();

		setPreferredSize(new Dimension(800, WINDOW_HEIGHT));
		setLayout(new BorderLayout());
		// buildContent also starts InitializeLogic, so server work begins as soon as the panel is
		// built.
		add(buildContent(), BorderLayout.CENTER);

		setModal(trivialVersion);
		setHovering(true);

		// Paired with the removal in recognizeWindowClosed so this window stops receiving purchase
		// updates after it closes.
		live.addGoldPurchaseListener(this);
	}

	@Override
	protected JDialog buildDialogHelper(Component parent) {
		JDialog dialog = super.buildDialogHelper(parent);
		// The frame's close button does not close the dialog by itself; closing is left to the
		// panel's own checks such as allowClosingWindow.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		return dialog;
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent e) {
		live.removeGoldPurchaseListener(this);
	}

	@Override
	protected boolean allowClosingWindow() {
		// masterView is only created when a non-welcome category is first shown, so before that
		// there can be no active downloads to protect.
		if (null == this.masterView) {
			return true;
		}

		boolean allowed = this.masterView.allowClosingWindow();
		if (!allowed) {
			D20LF.Dlg
					.showInfo(
							this,
							"You may not exit with active downloads.  Please allow them to complete or cancel them and try again.");
		}
		return allowed;
	}

	int goldBalance() {
		return this.goldBalance;
	}

	CatalogServices catalogServices() {
		return this.catalog;
	}

	GoldServices goldServices() {
		return this.gold;
	}

	/**
	 * Must run off the event thread because it blocks on the server. Returns false when the server
	 * call throws, after logging and showing a contact-support error over the blocker.
	 */
	boolean purchaseProduct(int productRecord) {
		SwingSafe.throwIfEventThread();

		boolean success = true;
		final long start = System.currentTimeMillis();
		try {
			this.catalog.purchaseProduct(productRecord);
		} catch (Exception e) {
			success = false;
			String message = "There was an issue with your purchase";
			LoggingManager.severe(MarketSlaveView.class, message, e);
			String messageContact = message;
			D20LF.Dlg.showErrorContactSupport(this.blocker, messageContact);
		}

		// Updates the master view's owned state and the gold label after the server call returns.
		this.masterView.markOwned(productRecord);
		refreshGoldBalance();

		// Pads the call to a minimum duration of 3000 ms measured from start.
		SwingSafe.provideMinimumPause(start, 3000);
		return success;
	}

	/**
	 * Appends the rounded percentage and a percent sign to the message: "Downloading" with 42.4
	 * gives "Downloading 42%". baseMsg is used as part of the format pattern.
	 */
	public static String progressMessage(String baseMsg, float pct) {
		return String.format(baseMsg + " %2.0f", Float.valueOf(pct)) + '%';
	}

	/**
	 * Runs off the event thread. Looks up the product, saves its info file and thumbnail next to
	 * the target, asks the server to prepare the download, then either reuses a local file whose
	 * MD5 already matches or runs performSmartDownload. The server is told of success, cancel or
	 * failure by result ordinal, and cancellation surfaces as UserCancelledException.
	 */
	void downloadProduct(Stoppable stoppable, ProgressListener progressListener, final JButton actionButton, int productRecord) throws UserCancelledException, Exception {
		SwingSafe.throwIfEventThread();

		final ProductMetaData productMetaData;
		final File targetFile;
		final DLCDownloadData downloadData;

		try {
			productMetaData = this.productsById.get(Integer.valueOf(productRecord));
			// A record missing from productsById means refreshProducts has not loaded it; this
			// ends up wrapped as "Failed to prepare download".
			if (null == productMetaData)
				throw new Exception("Product not found: " + productRecord);

			targetFile = resolveLocalEncryptedFile(productMetaData);
			FileLibrary.ensurePathExists(targetFile);

			progressListener.updateMessage("Preparing...");
			downloadData = this.catalog.prepareProductForDownload(productRecord);

			// Always save the info file and the thumbnail
			try {
				// Failures of the info file and thumbnail are only logged so they never stop the
				// download itself.
				File infoFile = MarketplaceContentLibrary.defineInfoFile(targetFile);
				XML.toXML(new DownloadedProductInfo(productMetaData), infoFile);
			} catch (Exception e) {
				LoggingManager.severe(ContentMarketplaceWRP.class, "Failed to create info file", e);
			}

			try {
				File thumbnailFile = MarketplaceContentLibrary.defineThumbnailFile(targetFile);
				Image image = obtainImage(productMetaData, this);
				// The image is redrawn into an ARGB buffer so ImageIO can write it as PNG whatever
				// kind of Image obtainImage returned.
				BufferedImage bi = JAdvImageFactory.newImageARGB(image.getWidth(this), image.getHeight(this));
				Graphics g = bi.getGraphics();
				g.drawImage(image, 0, 0, this);
				ImageIO.write(bi, "PNG", thumbnailFile);
			} catch (Exception e) {
				LoggingManager.severe(ContentMarketplaceWRP.class, "Failed to create thumbnail file", e);
			}
		} catch (Exception e) {
			throw new Exception("Failed to prepare download", e);
		}

		final long start = System.currentTimeMillis();
		LoggingManager.info(ContentMarketplaceWRP.class, "Downloading product: " + productMetaData.getName());

		// The action button is enabled once preparation finishes, while the task is still alive,
		// and disabled again after the transfer completes.
		if (stoppable.stillAlive())
			actionButton.setEnabled(true);

		try {
			boolean inline = false;
			// An existing file whose MD5 matches the server's data counts as already downloaded,
			// so no network transfer happens and the message reports it as already local.
			if (targetFile.isFile()) {
				String md5 = FileLibrary.md5File(targetFile);
				if (downloadData.matchesMD5(md5))
					inline = true;
			}

			if (!inline)
				performSmartDownload(downloadData, targetFile, progressListener, stoppable, this.catalog);

			SwingSafe.setEnabled(actionButton, false);

			String message;
			if (inline) {
				message = "Product already local: " + productMetaData.getName();
			} else {
				message = "Successfully downloaded product: " + productMetaData.getName();
			}
			progressListener.updateProgress(100F, "Download complete.");
			accessLive().recognizeProductDownloaded(productMetaData);
			this.catalog.notifyOnDownloadComplete(productRecord, CatalogServices.DLCDownloadResult.SUCCESS.ordinal(), message);
		} catch (Stoppable.DeathSignaledException e) {
			this.catalog.notifyOnDownloadComplete(productRecord, CatalogServices.DLCDownloadResult.CANCEL.ordinal(), "Product download cancelled: " + productMetaData.getName());

			throw new UserCancelledException("HTTPRequest canceled");
		} catch (Exception e) {
			// The failure report is itself guarded so a second error while notifying does not hide
			// the original cause thrown below.
			try {
				this.catalog.notifyOnDownloadComplete(productRecord, CatalogServices.DLCDownloadResult.FAILURE.ordinal(), "Product download failed: " + productMetaData.getName() + ", err: " + ObjectLibrary.captureStackTrace(e));
			} catch (Exception ee) {
				LoggingManager.info(ContentMarketplaceWRP.class, "Failed to notify server of DLC download failure.", ee);
			}

			throw new Exception("Problem during download", e);
		}

		LoggingManager.info(ContentMarketplaceWRP.class, "Encrypted Product: " + productRecord + " downloaded to: " + targetFile.getAbsolutePath());
	}

	static public File resolveLocalEncryptedFile(ProductMetaData product) {
		String fileName = DownloadedContentGump.MARKETPLACE_CONTENT_STAGING_PATH + product.getFileSpecifier() + CryptUtil.addExtension();
		return new File(fileName);
	}

	static public boolean isProductLocal(ProductMetaData product) {
		File target = resolveLocalEncryptedFile(product);
		return target.isFile();
	}

	public static boolean confirmDownload(JComponent parent, ProductMetaData thumbnail) {
		if (!isProductLocal(thumbnail))
			return true;

		return D20LF.Dlg.showConfirmation(parent, "A copy of this Product has already been downloaded.\nReplace it?");
	}

	/**
	 * Resumes a segment whose file already has bytes. If the file already matches the segment's
	 * length and MD5 it returns at once. If the server rejects the existing bytes, the file is
	 * deleted and downloadFullSegment takes over. Otherwise the missing tail is requested and
	 * appended. attempts is carried across both methods, so the whole segment has at most
	 * MAX_SEGMENT_ATTEMPTS tries in total.
	 */
	private static void downloadPartialSegment(final DLCDownloadData downloadData, int attempts, final DLCDownloadSegment segment, final File segmentFile, ProgressListener progressListener, Stoppable stoppable, CatalogServices catalog) throws Exception {
		while (true) {
			stoppable.throwIfDead();

			// With MAX_SEGMENT_ATTEMPTS at 10, a call arriving with attempts 10 fails at once
			// without another request.
			if (attempts >= MAX_SEGMENT_ATTEMPTS) {
				throw new Exception("Failed downloading segment #" + segment.getID() + " " + attempts + " times");
			}

			ProgressListener listener;
			try {
				progressListener.updateProgress(0, "Analyzing partial file segment " + segment.getID() + " / " + downloadData.getNumSegments());

				// analyze existing partial file...
				String segmentFileMD5 = FileLibrary.md5File(segmentFile);

				long segmentFileSize = segmentFile.length();
				if (segment.matchesLengthAndMD5(segmentFileSize, segmentFileMD5)) {
					return;
				}

				// Validate Segment
				boolean valid = catalog.validatePartialSegment(downloadData.getProductID(), segment.getID(), segmentFileSize, segmentFileMD5);
				if (!valid) {
					LoggingManager.info(ContentMarketplaceWRP.class, "Partial segment #" + segment.getID() + " is invalid, retrying entire segment");
					try {
						FileLibrary.deleteOrThrow(segmentFile);
					} catch (Exception e) {
						// do Nothing
					}
					downloadFullSegment(downloadData, attempts, segment, segmentFile, progressListener, stoppable, catalog);
					return;
				}

				String url = downloadData.getURL();
				String baseMsg = "Downloading partial file segment " + segment.getID() + " / " + downloadData.getNumSegments();
				try {
					String message = baseMsg;
					if (attempts > 0) {
						// Attempt 2 shows as "Retry #2] Downloading partial file segment ...".
						message = "Retry #" + attempts + "] " + baseMsg;
					}

					progressListener.updateProgress(0, message);

					// Opened in append mode so the response is written after the bytes already on
					// disk.
					final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(segmentFile, true));
					listener = new ProgressAdapter() {
						@Override
						public void updateProgress(float pct) {
							try {
								// Flushed so the file length read below includes data still held
								// in the buffer.
								bos.flush();
							} catch (Exception e) {
								// Do nothing, we'll survive.
							}

							// Progress is measured from the file's length against the full
							// segment, so resumed bytes count: 512 KB on disk of a 1024 KB segment
							// publishes 50.
							float publishPct = (segmentFile.length() / ((float) segment.getLength())) * 100f;
							progressListener.updateProgress(publishPct);
						}
					};

					// The range header starts at the current file size so only the missing bytes
					// are requested.
					HTTPHeader header = segment.getRangeHeader(segmentFileSize);
					HTTPRequest request = HTTPRequest.newGetRequest(url, bos, true, Collections.singletonList(header));
					request.setProgressListener(listener);
					request.setTimeoutMillis(SEGMENT_TIMEOUT_MILLIS);
					request.setStopper(stoppable);

					if (!request.invoke().hasSuccessfulCode()) {
						throw new CommunicationException("Failed invoking url: " + url + ", with Range Header: " + header);
					}

					// The MD5 covers the whole segment file, old bytes plus the appended tail, not
					// just what this request wrote.
					if (!segment.matchesSegmentMD5(FileLibrary.md5File(segmentFile))) {
						throw new Exception("MD5 mismatch for segment #" + segment.getID());
					}

					// Segment downloaded.
					return;
				} catch (Stoppable.DeathSignaledException e) {
					// Stop signals are rethrown untouched so cancelling never consumes an attempt
					// or triggers a retry.
					throw e;
				} catch (Exception e) {
					attempts++;
					LoggingManager.info(ContentMarketplaceWRP.class, "Error " + (attempts > 0 ? "(#" + attempts + ")" : "") + " downloading segment #" + segment.getID(), e);

					// If the file ended up empty there is nothing to resume, so the rest of the
					// retries go through the full-segment path with the count carried over.
					if (segmentFile.length() == 0) {
						try {
							FileLibrary.deleteOrThrow(segmentFile);
						} catch (Exception e1) {
							// do Nothing
						}
						downloadFullSegment(downloadData, attempts, segment, segmentFile, progressListener, stoppable, catalog);
						return;
					}
				}
			} catch (Stoppable.DeathSignaledException e) {
				throw e;
			} catch (Exception e) {
				attempts++;
				LoggingManager.info(ContentMarketplaceWRP.class, "Error " + (attempts > 0 ? "(#" + attempts + ")" : "") + " downloading partial segment #" + segment.getID(), e);
				try {
					FileLibrary.deleteOrThrow(segmentFile);
				} catch (Exception e1) {
					// do Nothing
				}
				downloadFullSegment(downloadData, attempts, segment, segmentFile, progressListener, stoppable, catalog);
				return;
			}
		}
	}

	/**
	 * Fetches a whole segment into segmentFile with a range header covering the segment, then
	 * checks its MD5. Failures are retried in this loop while the file stays empty. Once a failed
	 * attempt leaves bytes behind, control moves to downloadPartialSegment so those bytes can be
	 * resumed instead of fetched again.
	 */
	private static void downloadFullSegment(final DLCDownloadData downloadData, int attempts, final DLCDownloadSegment segment, final File segmentFile, ProgressListener progressListener, Stoppable stoppable, CatalogServices catalog) throws Exception {
		String url = downloadData.getURL();
		String baseMsg = "Downloading file segment " + segment.getID() + " / " + downloadData.getNumSegments();
		while (true) {
			stoppable.throwIfDead();

			if (attempts >= MAX_SEGMENT_ATTEMPTS) {
				throw new Exception("Failed downloading segment #" + segment.getID() + " " + attempts + " times");
			}
			try {
				String message = baseMsg;
				if (attempts > 0) {
					message = "Retry #" + attempts + "] " + baseMsg;
				}

				progressListener.updateProgress(0, message);
				HTTPHeader header = segment.getRangeHeader();
				// This overload writes straight to the segment file, unlike the partial path,
				// which supplies its own append stream.
				HTTPRequest request = HTTPRequest.newGetRequest(url, segmentFile, Collections.singletonList(header));
				request.setProgressListener(progressListener);
				request.setTimeoutMillis(SEGMENT_TIMEOUT_MILLIS);
				request.setStopper(stoppable);

				if (!request.invoke().hasSuccessfulCode()) {
					throw new CommunicationException("Failed invoking url: " + url + ", with Range Header: " + header);
				}

				if (!segment.matchesSegmentMD5(FileLibrary.md5File(segmentFile))) {
					throw new Exception("MD5 mismatch for segment #" + segment.getID());
				}

				// Segment downloaded.
				return;

			} catch (Stoppable.DeathSignaledException e) {
				throw e;
			} catch (Exception e) {
				attempts++;
				LoggingManager.warn(ContentMarketplaceWRP.class, "Error " + (attempts > 0 ? "(#" + attempts + ")" : "") + " downloading segment #" + segment.getID(), e);

				// Check For Partial Segment/retry
				if (segmentFile.length() > 0) {
					downloadPartialSegment(downloadData, attempts, segment, segmentFile, progressListener, stoppable, catalog);
					return;
				}
			}
		}
	}

	/**
	 * Computed as int 3,600,000 ms and widened to long; the timeout below is 7 × 24 of these,
	 * 604,800,000 ms or seven days, so slow segments are limited by attempts rather than by time.
	 */
	private static final long SEG_ONE_HOUR = 1000 * 60 * 60;
	private static final long SEGMENT_TIMEOUT_MILLIS = 7 * 24 * SEG_ONE_HOUR;
	private static final int MAX_SEGMENT_ATTEMPTS = 10;

	/**
	 * Downloads into a hidden directory beside the target, named by the target's name with a
	 * leading dot: "abc" gives ".abc". Each segment is resumed or fetched in order, then all are
	 * concatenated into downloadFile and the result's MD5 is checked. On success the segment
	 * directory is deleted; on any failure after the loop the joined file is deleted and the error
	 * rethrown. Segment files stay in place after a failed or stopped run, so a later call resumes
	 * them.
	 */
	public static void performSmartDownload(DLCDownloadData downloadData, File downloadFile, ProgressListener progressListener, Stoppable stoppable, CatalogServices catalog) throws Exception {
		// Downloads each segment into a hidden directory, resuming partial segments, then joins them.

		String downloadFileName = downloadFile.getName();
		String trimmed = downloadFileName.trim();
		// Trimming keeps the hidden directory name from carrying leading or trailing whitespace of
		// the file name.
		if (!downloadFileName.equals(trimmed)) {
			LoggingManager.warn(ContentMarketplaceWRP.class, "Trimmed whitespace from filename: '" + downloadFileName + "'");
			downloadFileName = trimmed;
		}

		File segmentDirectory = new File(downloadFile.getParentFile(), "." + downloadFileName);
		FileLibrary.validateDirectory(segmentDirectory);

		int numSegments = downloadData.getNumSegments();

		// Notice extra step for Concat
		float[] steps = new float[numSegments + 1];
		// Equal weights: with 3 segments there are 4 steps, so each segment advances overall
		// progress by a quarter.
		Arrays.fill(steps, 1f);
		CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, steps);

		// HOP through segments.
		ArrayList<DLCDownloadSegment> segments = downloadData.getSegments();
		// Sized from getNumSegments while filled from the segment list, so both are expected to
		// agree; files are kept in list order because that is the order they are joined.
		File[] segmentFiles = new File[numSegments];
		int i = 0;
		for (DLCDownloadSegment segment : segments) {
			segmentFiles[i] = new File(segmentDirectory, segment.getSegmentFilename());
			// A non-empty file left by an earlier run is resumed rather than fetched again.
			if (segmentFiles[i].length() > 0) {
				// Partial File Exists.
				downloadPartialSegment(downloadData, 0, segment, segmentFiles[i], compositeProgressListener, stoppable, catalog);
			} else {
				// Need full segment
				downloadFullSegment(downloadData, 0, segment, segmentFiles[i], compositeProgressListener, stoppable, catalog);
			}
			i++;
			compositeProgressListener.advanceStep();
		}

		// Join the segments, then delete the pieces.
		try {
			progressListener.updateMessage("Processing downloaded file segments.");
			// Segments are joined in list order, so the whole-file MD5 only matches if every
			// segment is correct and in place.
			FileLibrary.concatFiles(downloadFile, segmentFiles, false);
			String md5 = FileLibrary.md5File(downloadFile);
			if (!downloadData.matchesMD5(md5))
				throw new Exception("MD5 mismatch for downloaded file");

			// Delete Segement Directory.
			try {
				FileLibrary.deleteEntireTreeOrThrow(segmentDirectory);
			} catch (Exception e) {
				// Fail deleting direcotry, Success anyway.
			}
		} catch (Exception e) {
			// Delete DownloadFile if exists
			if (downloadFile.isFile()) {
				try {
					FileLibrary.deleteOrThrow(downloadFile);
				} catch (Exception e2) {
					// do nothing
				}
			}
			throw e;
		}
	}

	/**
	 * Loads the product's thumbnail from its URL, polling the load status every 250 ms for up to
	 * 10 checks, about 2.5 seconds. An empty URL, an aborted or failed load, or a load still
	 * unfinished after the checks all fall through to the placeholder.
	 */
	public static Image obtainImage(ProductMetaData info, ImageObserver foundationForBIA) throws Exception {
		Image image;
		String iconURL = info.getThumbnailURL();

		if (!iconURL.isEmpty()) {
			ImageIcon icon = new ImageIcon(new URL(iconURL));
			for (int i = 0; i < 10; i++) {
				// ImageIcon seems to utilize cache extensively. End up with the sum composite of the time for each of these checks to take place.
				SwingSafe.providePause(250);
				int status = icon.getImageLoadStatus();
				if (status == MediaTracker.ABORTED || status == MediaTracker.ERRORED) {
					break;
				}
				if (status == MediaTracker.COMPLETE) {
					image = icon.getImage();
					return image;
				}
			}
		}

		// Fall back to the placeholder image
		image = BalancedImageArea.buildMIA(foundationForBIA).getImage();
		return image;
	}

	BlockerView blocker() {
		return this.blocker;
	}

	/**
	 * Stacks the content area, north bar and a bottom strut on a tiled parchment backplane, then
	 * wraps it in the blocker so background work can cover the whole window.
	 */
	private JComponent buildContent() {
		this.bottomRight = PanelFactory.newClearPanel();

		this.contentArea = LAF.Area.clear();

		JComponent backplane = new TiledImagePanel(
				LAF.Icons.PARCHMENT, false, false);
		backplane.setLayout(new BorderLayout());
		backplane.add(this.contentArea, BorderLayout.CENTER);

		backplane.add(buildNorthPanel(), BorderLayout.NORTH);

		{
			Component strut = Box.createVerticalStrut(8);
			backplane.add(strut, BorderLayout.SOUTH);
		}

		// blocker must be set before InitializeLogic is created below, because that constructor
		// passes blocker to its superclass and starts the thread at once.
		this.blocker = MarketLAF.Area.blocker(backplane);

		new InitializeLogic();

		return this.blocker;
	}

	/**
	 * Runs off the event thread because it blocks on the gold service; the stored balance is left
	 * unchanged when the call fails.
	 */
	private void refreshGoldBalance() {
		SwingSafe.throwIfEventThread();

		// Get Gold Balance
		try {
			goldBalance = this.gold.getGoldBalance();
			showGoldBalance(goldBalance);
		} catch (Exception e) {
			LoggingManager.severe(ContentMarketplaceWRP.class, "Failed to getGoldBalance", e);
			showGoldBalance(NO_GOLD_BALANCE);
		}
	}

	/**
	 * Off the event thread, reloads every published product into productsById and rebuilds the
	 * category combo on the event thread, waiting for it to finish. A server failure shows an
	 * error and continues with an empty map, which disables the combo.
	 */
	private void refreshProducts() {
		SwingSafe.throwIfEventThread();

		Map<Integer, ProductMetaData> products;
		try {
			products = this.catalog.getAllPublishedProducts();
		} catch (Exception e) {
			D20LF.Dlg.showError(this, "Failed to get Products; please contact Support.");
			LoggingManager.severe(ContentMarketplaceWRP.class, "Failed to getAllPublishedProducts", e);
			products = new LinkedHashMap<>();
		}

		synchronized (this.productsById) {
			this.productsById.clear();
			this.productsById.putAll(products);
		}

		// A set removes duplicate category names across products.
		Set<String> categorySet = new HashSet<>();

		for (ProductMetaData product : products.values()) {
			categorySet.add(product.getCategory());
		}

		class Swinger extends SafeRunnable {
			Swinger() {
				super("updateCategories");
			}

			@Override
			protected void safeRun() {
				DefaultComboBoxModel model = new DefaultComboBoxModel();
				// Categories are sorted and then Welcome and the "-" separator are put first:
				// {"Maps", "Art"} becomes Welcome, -, Art, Maps.
				if (!categorySet.isEmpty()) {
					List<String> categories = new ArrayList<>(categorySet);
					Collections.sort(categories);
					categories.add(0, WELCOME_CATEGORY);
					categories.add(1, SEPARATOR_CATEGORY);

					for (String category : categories) {
						model.addElement(category);
					}

					categoryCombo.setEnabled(true);
				} else {
					categoryCombo.setEnabled(false);
				}
				categoryCombo.setModel(model);

				// Restores the category chosen earlier, which the static field keeps across
				// windows.
				if (null != selectedCategory) {
					categoryCombo.setSelectedItem(selectedCategory);
				}
			}

		}
		SwingSafe.runWait(new Swinger());
	}

	/**
	 * Updates the price label on the event thread; NO_GOLD_BALANCE shows "?" and any other value
	 * shows the number.
	 */
	private void showGoldBalance(final int balance) {
		class Swinger extends SafeRunnable {
			Swinger() {
				super(Swinger.class.getName());
			}

			@Override
			protected void safeRun() {
				StringBuilder sb = new StringBuilder();
				if (balance != NO_GOLD_BALANCE)
					sb.append(Integer.toString(balance));
				else
					sb.append('?');
				goldBalanceArea.priceLabel.setText(sb.toString());
			}

		}

		D20LF.swingSafe(new Swinger(), true);
	}

	/**
	 * Fetches the user's key from the catalog service and writes it only when the key file is
	 * missing; an existing file is kept as is. The key is written using the platform default
	 * charset of getBytes.
	 */
	static private void ensureDlcKeyFile(LiveConnectionServices live) throws Exception {
		String user = live.accessUser();
		File f = D20.getDLCKeyFile(user);
		CatalogServices catalog = (CatalogServices) live.accessTransport().accessServerStub();
		if (!f.isFile()) {
			String key = catalog.getUsersDLCKey();
			LoggingManager.info(InitializeLogic.class, "Writing key for " + user);
			FileLibrary.writeDataToFile(key.getBytes(), f);
		} else {
			LoggingManager.info(InitializeLogic.class, "Key file already present for " + user);
		}
	}

	/**
	 * Opens a short-lived connection just to make sure the key file exists; the finally block
	 * disconnects even when fetching or writing the key fails.
	 */
	static public void connectToWriteDLCKeyFile(DM dm, String purpose, BlockerView blockerContext) throws Exception {
		GMLive live = GMLive.trivial(dm);
		live.connect(blockerContext, purpose);
		try {
			ensureDlcKeyFile(live);
		} finally {
			live.disconnect();
		}
	}

	private String selectedCategoryName() {
		return this.categoryCombo.getSelectedItem().toString();
	}

	/**
	 * Off the event thread, asks the server for the current product list rather than reading
	 * productsById, keeps products whose category equals the selected name exactly, and sorts them
	 * with ProductComparator. A disabled combo, meaning no categories were loaded, yields an empty
	 * list.
	 */
	List<ProductMetaData> getProductsForCategory() {
		SwingSafe.throwIfEventThread();

		if (!this.categoryCombo.isEnabled())
			return Collections.emptyList();

		String targetCat = selectedCategoryName();

		Map<Integer, ProductMetaData> products = this.catalog.getAllPublishedProducts();
		List<ProductMetaData> matched = new ArrayList<>();

		for (ProductMetaData product : products.values()) {
			String cat = product.getCategory();
			if (targetCat.equals(cat)) {
				matched.add(product);
			}
		}

		Collections.sort(matched, new ProductComparator());
		return matched;
	}

	/**
	 * Refreshes only the gold balance, under a "Refreshing..." blocker on its own thread.
	 */
	private void startRefresh() {
		class RefreshLogic extends BlockerControl {
			RefreshLogic() {
				super(RefreshLogic.class.getName(), "Refreshing...", blocker, false);
				startThread();
			}

			@Override
			protected void work() {
				refreshGoldBalance();
			}
		}
		new RefreshLogic();
	}

	/**
	 * Applies the combo's selection on the event thread, waiting for completion. The "-" separator
	 * is ignored and leaves selectedCategory alone. Welcome shows an HTML pane loaded in the
	 * background, with a fixed text if loading fails. Any other category builds the master/slave
	 * views on first use, shows them when coming from Welcome or on first use, and always
	 * refreshes the master view.
	 */
	private void changeCategory() {
		class Establisher extends SafeRunnable {
			Establisher() {
				super("Establisher");
			}

			@Override
			protected void safeRun() {
				// The combo can report no selection, such as while its model is being replaced, so
				// nothing is changed then.
				if (null == categoryCombo.getSelectedItem()) {
					return;
				}
				String nextCat = selectedCategoryName();
				if (!"-".equals(nextCat)) {
					String lastCat = selectedCategory;
					selectedCategory = nextCat;

					if (WELCOME_CATEGORY.equals(nextCat)) {
						JEditorPane pane = LAF.Text.html();
						JComponent scroller = LAF.Area.sPane(pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

						showContent(scroller);

						class LoadWelcome extends BlockerControl {
							LoadWelcome() {
								super(LoadWelcome.class.getName(), "Loading...", blocker);
								startThread();
							}

							@Override
							protected void work() {
								String url = "http://www.marketplace.example/dl/dlc/welcome.html";
								try {
									// Loading the page happens in the blocker's worker thread so
									// the event thread is not held by network access.
									pane.setPage(url);
								} catch (Exception e) {
									LoggingManager.warn(MarketSlaveView.class, "Failed to load welcome URL: " + url, e);
									pane.setText("Welcome to the d20Pro Marketplace.  Please check back soon for more news.");
								}
								accessLive().keepAlive();
							}
						}
						new LoadWelcome();
					} else {
						// The views are built only once per window; later categories reuse them
						// and only refresh their data.
						boolean constructing = null == slaveContainer;

						// When slaveContainer already exists, a real category was shown before, so
						// lastCat is set by then; when it is still null, constructing is true and
						// lastCat is never read.
						if (constructing || lastCat.equals(WELCOME_CATEGORY)) {

							if (constructing) {
								MarketSlaveView slaveView = new MarketSlaveView(ContentMarketplaceWRP.this);
								masterView = new MarketMasterView(ContentMarketplaceWRP.this, slaveView);

								JComponent gapArea = new MarketLAF.Area.GapArea();
								PanelFactory.fixHeight(gapArea, 4);
								
								JComponent masterHousing = PanelFactory.newClearPanel();
								masterHousing.add(gapArea, BorderLayout.NORTH);
								masterHousing.add(masterView);

								// The order of adds matters: MasterSlaveLayout gives the first
								// child the top 75% and the second the bottom 25%.
								slaveContainer = PanelFactory.newClearPanel(new MasterSlaveLayout());
								slaveContainer.add(slaveView);
								slaveContainer.add(masterHousing);
							}

							showContent(slaveContainer);
						}

						masterView.refresh(blocker);
					}
				}
			}
		}

		SwingSafe.runWait(new Establisher());
	}

	/**
	 * The area is emptied first so it holds one view at a time; validate and repaint are needed
	 * for Swing to show a component swapped in after display.
	 */
	private void showContent(JComponent replacement) {
		this.contentArea.removeAll();
		this.contentArea.add(replacement, BorderLayout.CENTER);

		this.contentArea.validate();
		this.contentArea.repaint();
	}

	private JComponent buildNorthPanel() {

		{
			goldBalanceArea = new GoldBalanceArea();
		}

		{
			// Starts disabled with a placeholder entry until refreshProducts installs the real
			// categories.
			this.categoryCombo = D20LF.Spcl.combo(new String[] { "Category..." });
			this.categoryCombo.setEnabled(false);
			class ChangeCategoryAction implements ActionListener {
				@Override
				public void actionPerformed(ActionEvent e) {
					changeCategory();
				}
			}
			this.categoryCombo.addActionListener(new ChangeCategoryAction());
			PanelFactory.fixWidth(this.categoryCombo, 200);
		}

		JPanel categoryPanel = PanelFactory
				.newFloatingPanelV(this.categoryCombo);

		JPanel currencyPanel = PanelFactory.newFloatingPanelH(goldBalanceArea);

		JPanel exitPanel = PanelFactory.newFloatingPanelV(LAF.Button.common(new ExitAction()));

		JComponent barArea = new MarketLAF.Area.BarGradientArea();

		BalancedCenterArea bca = new BalancedCenterArea(categoryPanel,
				currencyPanel, exitPanel);
		barArea.add(bca);

		barArea.setBorder(D20LF.Brdr.padded(4));

		return barArea;
	}

	private class GoldBalanceArea extends JComponent {
		private final MarketLAF.Lbl.PriceLabel priceLabel;

		private GoldBalanceArea() {
			this.priceLabel = new MarketLAF.Lbl.PriceLabel();

			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			add(priceLabel);
			add(Box.createHorizontalStrut(10));

			// Fetches the available gold purchases off the event thread, then on the event thread
			// shows the purchase dialog over the blocker. An empty list shows a contact-support
			// error instead.
			class AddGoldAction extends AbstractAction {
				AddGoldAction() {
					super("Add Gold");
				}

				@Override
				public void actionPerformed(ActionEvent arg0) {
					class LaunchLogic extends BlockerControl {
						LaunchLogic() {
							super(LaunchLogic.class.getName(), "Loading...", blocker, false);
							startThread();
						}

						@Override
						protected void work() {
							List products = gold.getGoldPurchases();

							SwingUtilities.invokeLater(new SafeRunnable("PurchaseGoldWRP.InitLogic") {
								@Override
								protected void safeRun() {
									if (products.isEmpty()) {
										D20LF.Dlg.showErrorContactSupport(blocker, "Unexpected empty product list");
										return;
									}
									new PurchaseGoldWRP(goldServices(), products).showDialog(blocker);

									// Runs the full initialization again after the dialog returns,
									// reloading balance, products and the current category.
									new InitializeLogic();
								}
							});
						}

					}

					new LaunchLogic();
				}
			}

			{
				JComponent addGoldPanel = PanelFactory.newFloatingPanelV(LAF.Button.common(new AddGoldAction()));
				add(addGoldPanel);
			}
		}
	}

	void assignBottomRight(JComponent area) {
		this.bottomRight.add(area, BorderLayout.CENTER);
	}

	@Override
	public String getTitle() {
		return "d20Pro Content Marketplace";
	}

	private class ExitAction extends AbstractAction {
		private ExitAction() {
			super("Leave");
			putValue(Action.SHORT_DESCRIPTION, "Leave the Marketplace");
		}

		/**
		 * Uses the same active-download check as closing the window before disposing it.
		 */
		public void actionPerformed(ActionEvent e) {
			if (allowClosingWindow())
				disposeWindow();
		}
	}

	/**
	 * Startup sequence run under an "Initializing..." blocker: the key file first, then gold
	 * balance, then products, which fill the combo, then the current category's view, then the
	 * connection's postInit. If the key cannot be written, a server-unavailable dialog is shown,
	 * the window is disposed and the rest is skipped.
	 */
	private class InitializeLogic extends BlockerControl {
		private InitializeLogic() {
			super(InitializeLogic.class.getName(), "Initializing...", blocker, false);
			startThread();
		}

		@Override
		protected void work() {
			try {
				ensureDlcKeyFile(live);
			} catch (Exception e) {
				String message = "Failed to download Key";
				LoggingManager.severe(ContentMarketplaceWRP.class, message, e);

				new ServerUnavailableWRP(new LiveConnectionException(message + "; please contact Support.", e)).showDialog(ContentMarketplaceWRP.this);

				disposeWindow();
				return;
			}

			refreshGoldBalance();
			refreshProducts();

			changeCategory();

			live.postInit();
		}
	}

	@Override
	public void handleNewGoldPurchased(GoldPurchaseUpdate update) {
		LoggingManager.info(ContentMarketplaceWRP.class, "new gold purchased: " + update);

		new MarketLAF.BlockingMessageLogic("New Gold has arrived", blocker);
		startRefresh();
	}

	void keepAlive() {
		this.live.keepAlive();
	}

	LiveConnectionServices accessLive() {
		return this.live;
	}

	/**
	 * Splits the container vertically, giving the first child the top 75% and the second the rest:
	 * a height of 500 gives 375 and 125. It assumes exactly two children in that order and ignores
	 * their preferred sizes.
	 */
	class MasterSlaveLayout implements LayoutManager {
		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			return parent.getPreferredSize();
		}

		public Dimension minimumLayoutSize(Container parent) {
			return parent.getMinimumSize();
		}

		public void layoutContainer(Container target) {
			Component[] comps = target.getComponents();

			Dimension targetSize = target.getSize();

			final double SPLIT_RATIO = 0.75;

			// The cast truncates, so any fraction of a pixel goes to the bottom section.
			int topSectionHeight = (int) (targetSize.height * SPLIT_RATIO);

			Rectangle top = new Rectangle(0, 0, targetSize.width, topSectionHeight);
			comps[0].setBounds(top);

			Rectangle bottom = new Rectangle(0, topSectionHeight, targetSize.width, targetSize.height - topSectionHeight);
			comps[1].setBounds(bottom);
		}
	}
}
