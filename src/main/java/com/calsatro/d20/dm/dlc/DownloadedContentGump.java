/*
 * Lists the marketplace content files found under the staging folder as rows in a permanent
 * tabletop panel. Each row shows the publisher, category and thumbnail, plus an Import button that
 * swaps the panel body for an import area, and a delete control. A background InitializeLogic
 * scans for encoded file names, reads each file's info and thumbnail, sorts by name, then rebuilds
 * the list on the Swing thread and records each row in areasByKey so startImport can click that
 * row's Import button. Launch Marketplace either opens a web frame or, in the older flow, logs on
 * from a worker thread that waits until the marketplace dialog closes and then disconnects.
 * Delete, Delete All and Refresh all end by rescanning.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.lf.CanReplaceBodyPanel;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.LivePanelOption;
import com.calsatro.d20.common.live.ServerUnavailableWRP;
import com.calsatro.d20.common.live.market.BalancedImageArea;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.dlc.jfx.MarketplaceWebWRP;
import com.calsatro.d20.dm.product.ProductPublisherWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.calsatro.transport2.client.ConnectionListener;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DownloadedContentGump extends AbstractTabletopGump {

	/**
	 * Relative path, so it resolves against the process working directory; Product.getInfo also
	 * cuts this many characters off a file path to name products that have no info file.
	 */
	public static final String MARKETPLACE_CONTENT_STAGING_PATH = "judge"+File.separator+"downloads"+File.separator;

	private final DM dm;

	private BlockerView blocker;
	private JComponent listPanel;
	private CanReplaceBodyPanel bodyPanel;
	/**
	 * Rebuilt on every scan and keyed by product id. Rows whose info could not load all get the
	 * placeholder id -1, so only the last of them stays reachable through startImport.
	 */
	private final Map<Integer, ContentArea> areasByKey;
	/**
	 * Serializes scans: each InitializeLogic holds it from the directory walk through the Swing
	 * rebuild, so overlapping refreshes run one after another instead of interleaving.
	 */
	private final Object lock = new Object();
	/**
	 * Once set, ensureDecryptKey stops asking the DM to update the key.
	 */
	private boolean decryptKeyUpdated = false;
	private JScrollPane scrollPane;
	/**
	 * Kept so showProductInMarketplace can reuse the same web-marketplace frame that the button
	 * opens.
	 */
	private LogonAction logonAction;

	public DownloadedContentGump(final DM dm) {
		this.dm = dm;

		assignHotKey(JudgeHotKeys.Gump.DOWNLOADS);

		this.areasByKey = new HashMap<Integer, ContentArea>();
	}

	@Override
	public String accessTitle() {
		return "Downloads";
	}

	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(400, 200);
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.DOWNLOADS_ICON;
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	@Override
	public boolean isPermanent() {
		return true;
	}

	@Override
	public JComponent declarePrimaryFocus() {
		return null;
	}

	@Override
	protected JComponent buildGumpContent() {

		this.listPanel = LAF.Area.clear();
		JComponent huggingListPanel = PanelFactory.newHuggingPanelN(this.listPanel);
		// Kept in a field so InitializeLogic can revalidate it and scroll a newly downloaded
		// product into view.
		this.scrollPane = LAF.Area.sPane(huggingListPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		JComponent buttonPanel;
		{
			buttonPanel = LAF.Area.clear(new GridLayout(1, 3, 2, 0));

			JButton refreshButton = LAF.Button.common(new RefreshAction());
			buttonPanel.add(refreshButton);

			JButton publishButton = LAF.Button.common(new PublishAction());
			buttonPanel.add(publishButton);

			AbstractAction deleteAllAction = new DeleteAllAction();
			JButton deleteAllButton = LAF.Button.common(deleteAllAction);
			buttonPanel.add(deleteAllButton);
		}// built buttonPanel

		JComponent southPanel;
		{
			JComponent refreshButtonPanel = LAF.Area.clear(new GridLayout(1, 2, 2, 0));

			this.logonAction = new LogonAction();
			JButton logonButton = LAF.Button.common(logonAction);
			refreshButtonPanel.add(logonButton);

			refreshButtonPanel.add(buttonPanel);

			southPanel = refreshButtonPanel;
		}// built southPanel

		JComponent inner;
		{
			JComponent clear = LAF.Area.clear();
			clear.add(this.scrollPane, BorderLayout.CENTER);
			clear.add(southPanel, BorderLayout.SOUTH);
			inner = clear;
		}// built inner

		this.bodyPanel = new CanReplaceBodyPanel();
		this.bodyPanel.assignOriginalContent(inner);
		this.blocker = D20LF.Spcl.blocker(this.bodyPanel);

		// Must come after the blocker is assigned, because InitializeLogic passes the blocker to
		// its BlockerControl; the scan runs on its own thread, so the content is returned before
		// any rows exist.
		new InitializeLogic(null);

		return this.blocker;
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(final TabletopAndGumpView view) {
		Dimension vSize = view.getSize();
		double wFract = 0.5;
		double hFract = 0.5;
		Dimension pSize = getGumpPrefSizeWithMinBound(vSize, wFract, hFract);

		// Docks the gump to the top-right corner: it asks for half the view each way, so a
		// 1600-wide view with an 800-wide preferred size gives x = 800, y = 0.
		int x = vSize.width - pSize.width;
		int y = 0;
		return new TabletopGumpModel(new Rectangle(x, y, pSize.width, pSize.height));
	}

	/**
	 * Returns null when the info file is absent or fails to parse; Product.getInfo then supplies a
	 * placeholder, so callers must not use this result directly.
	 */
	private static DownloadedProductInfo loadInfo(final File file) {
		try {
			File infoFile = MarketplaceContentLibrary.defineInfoFile(file);
			if (!infoFile.isFile())
				return null;

			return (DownloadedProductInfo) XML.fromXML(infoFile);
		} catch (Exception e) {
			LoggingManager.severe(DownloadedContentGump.class, "Failed to acquireInfo", e);
		}
		return null;
	}

	/**
	 * Falls back to a generated image on white when there is no thumbnail or loading throws;
	 * Toolkit.createImage loads lazily, so a bad thumbnail may only show up when it is drawn.
	 */
	private Image loadImage(final File file) {
		try {
			File thumbFile = MarketplaceContentLibrary.defineThumbnailFile(file);
			if (thumbFile.isFile())
				return Toolkit.getDefaultToolkit().createImage(thumbFile.getAbsolutePath());
		} catch (Exception e) {
			LoggingManager.severe(DownloadedContentGump.class, "Failed to acquireImage", e);
		}

		return BalancedImageArea.buildMIA(this.blocker, Color.WHITE).getImage();
	}

	/**
	 * Starts a scan with nothing to select and returns at once, since the work runs on
	 * InitializeLogic's own thread.
	 */
	public void refresh() {
		new InitializeLogic(null);
	}

	/**
	 * Marketplace session for the older logon flow; LogonLogic creates a new one for each press
	 * and disconnects it after the dialog closes.
	 */
	private class Live extends GMLive {

		private Live() {
			super(DownloadedContentGump.this.dm);
		}

		private ContentMarketplaceWRP marketplace = null;

		/**
		 * Blocks the calling thread until the marketplace dialog closes. The dialog is shown later
		 * on the Swing thread while this thread waits on the CloserWaiter monitor, which
		 * windowClosed notifies. It must not run on the Swing thread, because waiting there would
		 * keep the dialog from ever appearing. The finally clears the DM's open flag even if
		 * building the dialog throws.
		 */
		private void openMarketplace() throws LiveConnectionException {
			DownloadedContentGump.this.dm.setMarketplaceOpen(true);
			try {
				this.marketplace = new ContentMarketplaceWRP(this, false);

				final JDialog dlg = this.marketplace.buildDialog(DownloadedContentGump.this.dm.accessAppBlockerView());

				@SuppressWarnings("serial")
				class CloserWaiter extends WindowAdapter {
					void waitForClose() {
						synchronized (this) {
							try {
								this.wait();
							} catch (InterruptedException e) {
								LoggingManager.warn(CloserWaiter.class, "Failed to wait", e);
							}
						}
					}

					@Override
					public void windowClosed(final WindowEvent e) {
						synchronized (this) {
							this.notifyAll();
						}
					}
				}

				CloserWaiter cw = new CloserWaiter();
				// The listener is attached before the dialog is queued to show, so its close event
				// reaches the waiter.
				dlg.addWindowListener(cw);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						dlg.setVisible(true);
					}
				});

				cw.waitForClose();

				// Runs only after the dialog has closed; see decryptKeyUpdated for why later
				// sessions skip the call.
				DownloadedContentGump.this.ensureDecryptKey();
			} finally {
				DownloadedContentGump.this.dm.setMarketplaceOpen(false);
			}
		}

		@Override
		protected ConnectionListener buildConnectionListener() {
			return new Connector();
		}

		@SuppressWarnings("serial")
		private class Connector extends DefaultConnector {

			@Override
			public void sessionInvalidated() {
				super.sessionInvalidated();

				// Tells the user why the session ended and then closes the marketplace window.
				D20LF.Dlg.showInfo(Live.this.marketplace, "Disconnected due to inactivity.");

				Live.this.marketplace.disposeWindow();
			}

			@Override
			public void updateConnectionStatus(final boolean isConnected) {
				LoggingManager.info(Connector.class, "^%^%^% isConnected: " + isConnected + "  %^%^%^");
			}
		}

		@Override
		public void handleNewLicensePurchased(LicenseDetails into) {
			LoggingManager.severe(Live.class, "Unexpected call to handleNewLicensePurchased", new Exception("stack!"));
		}

		@Override
		public void recognizeProductDownloaded(final ProductMetaData meta) {
			// A finished download triggers a rescan that scrolls to the row whose info name equals
			// the product's name.
			new InitializeLogic(meta.getName());
		}

		@Override
		public void postInit() {
			DownloadedContentGump.this.ensureDecryptKey();
		}
	}

	private class LogonAction extends AbstractAction {
		private LogonAction() {
			super("Launch Marketplace");
			putValue(SHORT_DESCRIPTION,
					"Launches the d20Pro Content Marketplace. You will need to provide your password to connect.");
			// Null whenever no web marketplace window is open; the close listener below resets it.
			this.frame = null;
		}

		private JFrame frame;

		/**
		 * Brings an existing frame forward instead of opening a second one.
		 */
		private void launchWebMarketplace() {
			if (null != this.frame) {
				this.frame.toFront();
			} else {
				this.frame = new MarketplaceWebWRP(dm).showFrame();
				this.frame.setIconImage(MarketLAF.Icon.png("d20pro-coin-shadow-20x20").getImage());
				this.frame.addWindowListener(new WindowAdapter() {

					@Override
					public void windowClosed(WindowEvent e) {
						// Returns focus to the main application frame and clears the field, so the
						// next launch builds a new frame.
						DownloadedContentGump.this.dm.accessFrame().toFront();
						frame = null;
					}
				});
			}
		}

		/**
		 * Disables the pressed button for the life of the logon thread so a second session can't
		 * start; the thread's finally re-enables it whatever the outcome.
		 */
		private void launchLoginLogic(ActionEvent e) {

			final JButton button = (JButton) e.getSource();
			button.setEnabled(false);

			final class LogonLogic extends SafeThread {
				
				LogonLogic() {
					super(LogonLogic.class.getName());
				}
				
				/**
				 * On a UserVisibleException, such as a rejected password, shows the error and
				 * calls itself again, so the password dialog reappears until the user logs on or
				 * cancels. Cancelling ends quietly, and a connection failure shows the
				 * server-unavailable dialog. disconnect always follows openMarketplace, even when
				 * it throws.
				 */
				private void login(final Live live, final String owner) {
					try {
						MarketplaceLoginWRP loginWRP = MarketplaceLoginWRP.buildForMarketplace(dm);
						loginWRP.showDialog(DownloadedContentGump.this.dm.accessAppBlockerView());
						
						if(!loginWRP.isCancelled()) {
							live.logon(owner, loginWRP.extractPassword(), blocker);
							LoggingManager.debug(LogonAction.class, "Logged on");
							blocker.updateMessage("Connected to Marketplace");
							
							try {
								live.openMarketplace();
							} finally {
								live.disconnect();
								LoggingManager.debug(LogonAction.class, "Disconnected");
							}
						} else {
							LoggingManager.debug(LogonAction.class, "Canceled");
						}
						
					} catch (UserCancelledException e) {
						// user cancelled the logon
					} catch (UserVisibleException e) {
						D20LF.Dlg.showError(dm.accessAppBlockerView(), e);
						login(live, owner);
					} catch(LiveConnectionException e) {
						(new ServerUnavailableWRP(e)).showDialog(blocker);
					}
				}

				@Override
				protected void safeRun() {
					try {
						Live live = new Live();
						// The license holder is used as the marketplace user name.
						final String owner = dm.peekLicenseHolder();
						live.assignUser(owner);
						LoggingManager.debug(LogonAction.class, "Owner: " + owner);
						login(live, owner);
					} catch (Throwable t) {
						D20LF.Dlg.showError(blocker, "Unexpected error connecting to Marketplace", t);
					} finally {
						button.setEnabled(true);
					}
				}
			}
			
			(new LogonLogic()).start();
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// The useNewMarketplace preference picks the flow. The web frame opens right here on
			// the Swing thread; the older flow needs a background thread because openMarketplace
			// blocks until its dialog closes.
			if (dm.accessPreferences().accessBoolean("useNewMarketplace")) {
				launchWebMarketplace();
			} else {
				launchLoginLogic(e);
			}
		}
	}

	/**
	 * One row for one downloaded file; info is never null here because it comes from
	 * Product.getInfo, which substitutes a placeholder.
	 */
	private class ContentArea extends LivePanelOption {
		private final File file;
		private final DownloadedProductInfo info;
		private final Image image;
		/**
		 * Assigned in buildContent_Initial; InitializeLogic builds each row before storing it in
		 * areasByKey, so startImport finds it set.
		 */
		private JButton importButton;

		private ContentArea(final Product product) {
			super();

			this.file = product.file;
			this.info = product.getInfo();
			this.image = product.image;
		}

		@Override
		protected JComponent buildContent_Initial() {
			String by = "by " + this.info.getPublisher();
			// The leading spaces separate the category from the publisher, because the FlowLayout
			// below has no horizontal gap.
			String cat = "    " + this.info.getCategory();

			JLabel titleLabel = buildLabel(this.info.getName(), 2, 20);

			JComponent titlePanel = PanelFactory.newClearPanel();
			PanelFactory.fixWidth(titleLabel, 10);
			titlePanel.add(titleLabel);
			JComponent miniDeleteArea = LAF.Button.miniXInWrapper(new DeleteAction());
			titlePanel.add(miniDeleteArea, BorderLayout.EAST);

			JComponent middlePanel = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			JLabel publisherLabel = D20LF.F.goItalic(buildLabel(by, 14));
			middlePanel.add(publisherLabel);
			JLabel categoryLabel = buildLabel(cat, 14);
			middlePanel.add(categoryLabel);

			JComponent logonAndImportPanel = PanelFactory.newClearPanel();
			this.importButton = LAF.Button.common(new ImportAction());
			logonAndImportPanel.add(this.importButton, BorderLayout.EAST);
			logonAndImportPanel.add(middlePanel, BorderLayout.CENTER);

			JComponent inner = PanelFactory.newClearPanel();
			inner.add(titlePanel);
			inner.add(logonAndImportPanel, BorderLayout.SOUTH);

			BalancedImageArea imageArea = new BalancedImageArea(this.image);
			imageArea.setPreferredSize(new Dimension(60, 80));

			D20TintPanel imagePanel = new D20TintPanel();
			imagePanel.assignColor(Color.WHITE, 50);
			imagePanel.add(imageArea);

			JComponent mainArea = PanelFactory.newClearPanel(new BorderLayout(4, 0));
			mainArea.add(imagePanel, BorderLayout.WEST);
			mainArea.add(inner);

			return mainArea;
		}

		private class ImportAction extends AbstractAction {

			ImportAction() {
				super("Import...");
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				ImportContentArea importContentArea = new ImportContentArea(DownloadedContentGump.this.dm, ContentArea.this.info, ContentArea.this.file, DownloadedContentGump.this);
				// Replaces the whole gump body with the import area; startImport checks
				// isOriginalContent before clicking an Import button and refuses while a
				// replacement is shown.
				bodyPanel.substituteBody(importContentArea);
			}
		}

		private class DeleteAction extends AbstractAction {

			private DeleteAction() {

				putValue(SHORT_DESCRIPTION, "Deletes the local copy of this Content");

			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Asks for confirmation only when confirmDlcDelete is set; otherwise deletion
				// starts straight away.
				boolean shouldDelete = true;
				boolean warn = DownloadedContentGump.this.dm.accessPreferences()
						.accessBoolean("confirmDlcDelete");
				if (warn) {
					shouldDelete = D20LF.Dlg.showConfirmation(DownloadedContentGump.this.blocker,
							"Delete the local copy of this Content?");
				}

				if (!shouldDelete)
					return;

				@SuppressWarnings("serial")
				class DeleteLogic extends BlockerControl {

					DeleteLogic() {
						super(DeleteLogic.class.getName(), "Deleting...", blocker, false);
						startThread();
					}

					@Override
					protected void work() {
						try {
							FileLibrary.deleteOrThrow(ContentArea.this.file);
						} catch (Exception e) {
							D20LF.Dlg.showError(DownloadedContentGump.this.blocker, "Unable to delete Content file.", e);
						}

						File infoFile = MarketplaceContentLibrary.defineInfoFile(ContentArea.this.file);
						infoFile.delete();

						File thumbFile = MarketplaceContentLibrary.defineThumbnailFile(ContentArea.this.file);
						thumbFile.delete();

						// Rescans from this delete thread; the new scan waits on the lock if
						// another one is running.
						new InitializeLogic(null);
					}
				}

				new DeleteLogic();
			}
		}
	}

	/**
	 * After the first call sets the flag, later calls do nothing; it is called after the
	 * marketplace dialog closes and from Live.postInit.
	 */
	private void ensureDecryptKey() {
		if (!this.decryptKeyUpdated) {
			this.dm.updateDecryptKey();
			this.decryptKeyUpdated = true;
		}
	}

	public void startImport(final ProductMetaData prodMeta) {
		// Looks the product up by its marketplace id.
		startImport(Integer.valueOf(prodMeta.getId()));
	}

	public void startImport(final Integer id) {

		// Runs on the Swing thread, where InitializeLogic also rewrites areasByKey and the body.
		// An id with no row, for example one not yet downloaded or not yet scanned, gets the
		// not-available message.
		SwingSafe.runLater(new SafeRunnable("startImport:" + id) {
			@Override
			protected void safeRun() {
				if (DownloadedContentGump.this.bodyPanel.isOriginalContent()) {
					Integer key = Product.defineKey(id);
					ContentArea area = DownloadedContentGump.this.areasByKey.get(key);
					if (null != area) {
						// Fires ImportAction just as a user press would, so the same import area
						// is built.
						area.importButton.doClick();
					} else {
						D20LF.Dlg.showInfo(DownloadedContentGump.this.dm.accessFrame(),
								"This Product is not available for Import. Please download the Product and try again.");
					}
				} else {
					D20LF.Dlg.showInfo(DownloadedContentGump.this.dm.accessFrame(),
							"An Import is already in progress. Please complete or cancel the operation in progress and try again.");
				}
			}
		});
	}

	@SuppressWarnings("serial")
	private class DeleteAllAction extends AbstractAction {

		DeleteAllAction() {
			super("Delete All");
			putValue(SHORT_DESCRIPTION, "Deletes all local Content");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Unlike single delete, this always asks, whatever the preference says.
			boolean confirmed = D20LF.Dlg.showConfirmation(blocker,
					"Are you sure you want to delete all local Content?");
			if (!confirmed)
				return;

			class DeleteAllLogic extends BlockerControl {

				DeleteAllLogic() {
					super(DeleteAllLogic.class.getName(), "Deleting...", blocker);
					startThread();
				}

				@Override
				protected void work() {
					long start = System.currentTimeMillis();
					try {
						File staging = new File(MARKETPLACE_CONTENT_STAGING_PATH);
						// Empties the staging tree that InitializeLogic scans, not only the
						// encoded files.
						FileLibrary.deleteTreeContentsOrThrow(staging);
					} catch (IOException e) {
						D20LF.Dlg.showError(blocker, new UserVisibleException("Failed to delete Content", e));
					}
					// Holds the blocker up until at least 1500 ms after start.
					SwingLibrary.provideMinimumPause(start, 1500L);
					// Rescans even after a failure, so the list shows whatever actually remains.
					refresh();
				}

			}

			new DeleteAllLogic();
		}

	}

	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super("Refresh");
			putValue(SHORT_DESCRIPTION, "Scans the file system for any new Content");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			refresh();
		}

	}

	private class PublishAction extends AbstractAction {

		PublishAction() {
			super("Publish");
			putValue(SHORT_DESCRIPTION, "Allows content creators to upload products");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			ProductPublisherWRP.demand(dm);
		}

	}

	@SuppressWarnings("serial")
	private class InitializeLogic extends BlockerControl {

		/**
		 * Name of the row to scroll to after the rebuild. It is compared case-sensitively with
		 * each row's info name and only the first match is used; null selects nothing.
		 */
		private final String selectName;

		private InitializeLogic(final String selectName) {
			super(InitializeLogic.class.getName(), "Initializing...", blocker, false);

			// NULLABLE
			this.selectName = selectName;

			// The thread starts in the constructor, so a bare new InitializeLogic(...) launches a
			// scan and callers keep no reference.
			startThread();
		}

		@Override
		protected void work() {

			// The directory walk, file reads and UI rebuild all happen under the lock, so a second
			// scan waits until the first one's list is on screen.
			synchronized (lock) {
				class EncFilenameFilter implements FilenameFilter {
					@Override
					public boolean accept(File dir, String name) {
						// Only names CryptUtil reports as encoded become products.
						return CryptUtil.isEncoded(name);
					}
				}

				File root = new File(MARKETPLACE_CONTENT_STAGING_PATH);
				EncFilenameFilter filter = new EncFilenameFilter();
				List<File> filesFound = FileLibrary.getDirectoryContent(root, true, filter);

				final int numProducts = filesFound.size();
				LoggingManager.debug(DownloadedContentGump.class,
						"Found content files: " + ObjectLibrary.formatCollection(filesFound, ", "));

				final List<Product> products = new ArrayList<Product>();
				{
					for (File file : filesFound) {
						DownloadedProductInfo dpi = loadInfo(file);
						Image image = loadImage(file);

						products.add(new Product(file, dpi, image));
					}

					// Sorted case-insensitively by Product.compareTo, using placeholder names for
					// files without info; for example "beta" comes before "Gamma".
					Collections.sort(products);
				}

				// runWait blocks this worker until the Swing rebuild finishes, so the lock stays
				// held through it.
				SwingSafe.runWait(new SafeRunnable("InitializeLogic") {
					@Override
					protected void safeRun() {
						// Zero rows with one column means a single column that grows with the
						// number of panels, with 2-pixel gaps between them.
						JComponent localPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
						localPanel.setBorder(D20LF.Brdr.padded(4));

						JComponent target = null;
						{
							// Cleared and refilled within this one Swing task, so startImport,
							// also on the Swing thread, never sees a half-built map.
							DownloadedContentGump.this.areasByKey.clear();
							if (numProducts > 0) {
								for (int ii = 0; ii < numProducts; ii++) {
									Product product = products.get(ii);

									ContentArea area = new ContentArea(product);
									JComponent panel = area.buildContent();
									// null == target keeps the first matching row if several share
									// the name.
									if (null == target && product.getInfo().getName().equals(InitializeLogic.this.selectName)) {
										LoggingManager.info(InitializeLogic.class,
												"Selecting: " + InitializeLogic.this.selectName);
										target = panel;
									}

									// A duplicate id overwrites the earlier row; two files without
									// info both key to -1, leaving the later one.
									DownloadedContentGump.this.areasByKey.put(product.defineKey(), area);
									localPanel.add(panel);
								}// for each product
							} else {

								class NoContentArea extends LivePanelOption {
									@Override
									protected JComponent buildContent_Initial() {

										JComponent panel = PanelFactory.newClearPanel();
										JLabel helpMessage = buildLabel(
												"Please launch the Marketplace to download Content.", 2, 20);
										PanelFactory.fixWidth(helpMessage, 10);
										panel.add(helpMessage);
										panel.setBorder(D20LF.Brdr.padded(8));

										return panel;
									}
								}

								LivePanelOption noContentArea = new NoContentArea();
								localPanel.add(noContentArea.buildContent());
							}
						}

						DownloadedContentGump.this.listPanel.removeAll();
						// Old rows are dropped and the new grid is added with the NORTH
						// constraint, which under BorderLayout keeps its preferred height.
						DownloadedContentGump.this.listPanel.add(localPanel, BorderLayout.NORTH);

						DownloadedContentGump.this.scrollPane.validate();
						DownloadedContentGump.this.scrollPane.repaint();

						// NULLABLE
						if (null != target) {
							// Bounds are read after validate has laid out the new rows; the scroll
							// itself is queued to a later Swing event.
							final Rectangle bounds = target.getBounds();
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									LoggingManager.info(InitializeLogic.class, "Scroll to bounds: " + bounds);
									DownloadedContentGump.this.scrollPane.getViewport().scrollRectToVisible(bounds);
								}
							});
						}
					}
				});
			}
		}
	}

	/**
	 * Package-level accessors; the gump passes itself to ImportContentArea, which can reach these.
	 */
	BlockerView blocker() {
		return this.blocker;
	}

	DM dm() {
		return this.dm;
	}

	/**
	 * Opens the web marketplace as Launch Marketplace does; the page offers no way to open one
	 * product's page from here, so the id is only logged.
	 */
	public void showProductInMarketplace(final Integer id) {
		LoggingManager.info(DownloadedContentGump.class, "Show in Marketplace: " + id);
		// Runs on the Swing thread and reuses LogonAction's single frame, so an already open
		// marketplace is only brought to the front.
		SwingSafe.runLater(new SafeRunnable("showProductInMarketplace:" + id) {
			@Override
			protected void safeRun() {
				DownloadedContentGump.this.logonAction.launchWebMarketplace();
			}
		});
	}

	CanReplaceBodyPanel bodyPanel() {
		return this.bodyPanel;
	}

	/**
	 * One scanned file with its optional info and thumbnail; the info field may be null, so
	 * callers go through getInfo.
	 */
	private static class Product implements Comparable<Product> {
		private final File file;
		private final DownloadedProductInfo info;
		private final Image image;

		private Product(final File file, final DownloadedProductInfo info, final Image image) {
			super();

			this.file = file;
			this.info = info;
			this.image = image;
		}

		@Override
		public int compareTo(final Product arg0) {
			return this.getInfo().getName().compareToIgnoreCase(arg0.getInfo().getName());
		}

		/**
		 * Builds a new placeholder on each call when there is no info. The name is the path with
		 * the staging prefix cut off and the extension snipped, and the other fields keep their
		 * defaults with id -1. For example, judge/downloads/pack.dat becomes "pack".
		 */
		private DownloadedProductInfo getInfo() {
			if (null != this.info)
				return this.info;

			String loosePath = this.file.getPath();
			try {
				// If the path is shorter than the prefix, substring throws and the whole path is
				// kept for the name.
				loosePath = loosePath.substring(MARKETPLACE_CONTENT_STAGING_PATH.length());
			} catch (Exception e) {
				LoggingManager.severe(DownloadedContentGump.class, "Failed to curtail path");
			}
			String name = FileLibrary.snipExtension(loosePath);
			DownloadedProductInfo pseudoInfo = new DownloadedProductInfo();
			pseudoInfo.setName(name);
			return pseudoInfo;
		}

		/**
		 * The same boxing is used both to store rows and in startImport's lookup, so the two
		 * always agree.
		 */
		static Integer defineKey(final int id) {
			return Integer.valueOf(id);
		}

		public Integer defineKey() {
			return defineKey(this.getInfo().getId());
		}
	}

	@Override
	public Color accessTint() {
		return D20LF.C.Tint.overlayBG();
	}

}
