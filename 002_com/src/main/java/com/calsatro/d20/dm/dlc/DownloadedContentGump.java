/*
 * Lists the marketplace content files found under a local staging directory as a scrollable column
 * of entries, each with a thumbnail, name, publisher, category, an import button and a delete
 * button. Scans run on background blocker threads (InitializeLogic). Each scan reads the encoded
 * files with their info XML and thumbnail, sorts them by name, then rebuilds the list on the Swing
 * thread. Refresh, delete, delete-all and a finished download each start a new scan. Launching the
 * marketplace runs a worker that asks for a password, logs on through Live, waits until the
 * marketplace dialog closes, then disconnects. contentLock serialises scans, and decryptKeyUpdated
 * lets the DM decrypt-key update run only on its first request.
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
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.options.D20PreferencesModel_DM;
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
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DownloadedContentGump extends AbstractTabletopGump {

	/**
	 * Relative path, so it resolves against the process working directory; Product.resolveInfo
	 * strips this exact prefix, including the trailing separator, from file paths.
	 */
	public static final String MARKETPLACE_CONTENT_STAGING_PATH = "judge" + File.separator + "downloads" + File.separator;

	// Supporting Member Fields
	private final DM dm;

	// Content Fields
	private BlockerView blockerView;
	private JComponent productsPanel;
	private CanReplaceBodyPanel replaceBodyPanel;
	/**
	 * Held for a whole scan, including the blocking Swing rebuild, so overlapping scans from
	 * refresh, delete and download run one after another instead of interleaving panel rebuilds.
	 */
	private final Object contentLock = new Object();
	/**
	 * Becomes true after the first updateDecryptKey call, whether that comes from postInit or from
	 * the marketplace dialog closing.
	 */
	private boolean decryptKeyUpdated = false;
	private JScrollPane productsScroll;

	// Constructors
	public DownloadedContentGump(final DM dm) {
		this.dm = dm;
		assignHotKey(JudgeHotKeys.Gump.DOWNLOADS);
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
		// productsPanel holds only the generated list; each scan empties it and adds a freshly
		// built column.
		productsPanel = LAF.Area.clear();
		productsScroll = LAF.Area.sPane(PanelFactory.newHuggingPanelN(productsPanel), 20, 31);

		JComponent utilityPanel = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
		utilityPanel.add(LAF.Button.common(new RefreshAction()));
		utilityPanel.add(LAF.Button.common(new DeleteAllAction()));

		JComponent southPanel = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
		southPanel.add(LAF.Button.common(new LogonAction()));
		southPanel.add(utilityPanel);

		JComponent holdingPanel = LAF.Area.clear();
		holdingPanel.add(productsScroll, BorderLayout.CENTER);
		holdingPanel.add(southPanel, BorderLayout.SOUTH);

		// The body panel lets ImportAction swap the whole list for an import view, and the blocker
		// wrapped around it shows progress messages for background work.
		replaceBodyPanel = new CanReplaceBodyPanel();
		replaceBodyPanel.assignOriginalContent(holdingPanel);
		blockerView = D20LF.Spcl.blocker(replaceBodyPanel);

		// The first scan starts here and passes blockerView to its super constructor, so it must
		// come after blockerView is assigned above.
		new InitializeLogic(null);

		return blockerView;
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletopView) {
		Dimension size = tabletopView.getSize();
		// Half the tabletop size, anchored at the top-right corner: for a 1600x900 tabletop and a
		// 800x450 preferred size, x = 800 and y = 0.
		Dimension prefSize = getGumpPrefSizeWithMinBound(size, 0.5, 0.5);
		int x = size.width - prefSize.width;
		int y = 0;
		return new TabletopGumpModel(new Rectangle(x, y, prefSize.width, prefSize.height));
	}

	/**
	 * Returns null when the info file is absent or fails to parse; Product.resolveInfo then builds
	 * a name from the file path instead.
	 */
	private static DownloadedProductInfo acquireInfo(final File contentFile) {
		try {
			File infoFile = MarketplaceContentLibrary.defineInfoFile(contentFile);
			if (!infoFile.isFile())
				return null;

			return (DownloadedProductInfo) XML.fromXML(infoFile);
		} catch (Exception e) {
			LoggingManager.severe(DownloadedContentGump.class, "Failed to acquireInfo", e);
			return null;
		}
	}

	/**
	 * Falls back to a plain image built by BalancedImageArea when there is no thumbnail file or
	 * reading it throws.
	 */
	private Image acquireImage(final File contentFile) {
		try {
			File thumbnailFile = MarketplaceContentLibrary.defineThumbnailFile(contentFile);
			if (thumbnailFile.isFile()) {
				return Toolkit.getDefaultToolkit().createImage(thumbnailFile.getAbsolutePath());
			}
		} catch (Exception e) {
			LoggingManager.severe(DownloadedContentGump.class, "Failed to acquireImage", e);
		}

		return BalancedImageArea.buildMIA(blockerView, Color.WHITE).getImage();
	}

	/**
	 * Starts a fresh scan with no entry to scroll to.
	 */
	void refresh() {
		new InitializeLogic(null);
	}

	BlockerView blocker() {
		return blockerView;
	}

	CanReplaceBodyPanel bodyPanel() {
		return replaceBodyPanel;
	}

	@Override
	public Color accessTint() {
		return D20LF.C.Tint.overlayBG();
	}

	/**
	 * Called from the marketplace worker after the dialog closes and from postInit; the flag only
	 * skips later requests and takes no lock.
	 */
	private void updateDecryptKeyOnce() {
		if (!decryptKeyUpdated) {
			dm.updateDecryptKey();
			decryptKeyUpdated = true;
		}
	}

	// Supporting Classes

	private class InitializeLogic extends BlockerControl {
		/**
		 * Name of the entry to scroll to after the rebuild; null never matches, so nothing is
		 * scrolled.
		 */
		private final String selectName;

		private InitializeLogic(final String selectName) {
			// The constructor starts the worker thread itself, so creating an instance is enough
			// to run a scan.
			super(InitializeLogic.class.getName(), "Initializing...", blockerView, false);
			this.selectName = selectName;
			startThread();
		}

		@Override
		protected void work() {
			synchronized (contentLock) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Only names that CryptUtil reports as encoded count as content;
						// everything else in the directory is ignored.
						return CryptUtil.isEncoded(name);
					}
				};

				List<File> filesOriginal = FileLibrary.getDirectoryContent(new File(MARKETPLACE_CONTENT_STAGING_PATH), true, filter);
				// Equals products.size() below, because the loop adds exactly one Product per
				// file, even when its info is null.
				final int count = filesOriginal.size();

				LoggingManager.debug(DownloadedContentGump.class, "Found content files: " + ObjectLibrary.formatCollection(filesOriginal, ", "));

				final List<Product> products = new ArrayList<Product>();

				for (final File contentFile : filesOriginal) {
					DownloadedProductInfo info = acquireInfo(contentFile);
					Image image = acquireImage(contentFile);
					products.add(new Product(contentFile, info, image));
				}

				// Sorted case-insensitively by resolved name, so "beta" and "Alpha" end up as
				// Alpha, beta.
				Collections.sort(products);

				// runWait blocks this worker until the Swing rebuild finishes, which keeps
				// contentLock held across the whole update.
				SwingSafe.runWait(new SafeRunnable("InitializeLogic") {
					@Override
					protected void safeRun() {
						{
							JComponent holdingPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
							holdingPanel.setBorder(D20LF.Brdr.padded(4));
							// Generate content of 'holdingPanel'
							JComponent target = null;
							if (count > 0) {
								for (int i = 0; i < count; i++) {
									Product product = products.get(i);
									JComponent areaComponent = new ContentArea(product).buildContent();
									// Only the first product whose name matches selectName becomes
									// the scroll target; later duplicates are added but not
									// targeted.
									if (null == target) {
										if (product.resolveInfo().getName().equals(selectName)) {
											LoggingManager.info(InitializeLogic.class, "Selecting: " + selectName);
											target = areaComponent;
										}
									}
									holdingPanel.add(areaComponent);
								}
							} else {
								// Shown instead of product entries when the scan found no encoded
								// files.
								class NoContentArea extends LivePanelOption {
									@Override
									protected JComponent buildContent_Initial() {
										JComponent component = PanelFactory.newClearPanel();
										JLabel label = buildLabel("Please launch the Marketplace to download Content.", JLabel.LEFT, 20);
										PanelFactory.fixWidth(label, 10);
										component.add(label);
										component.setBorder(D20LF.Brdr.padded(8));
										return component;
									}
								}

								holdingPanel.add(new NoContentArea().buildContent());
							}

							productsPanel.removeAll();
							productsPanel.add(holdingPanel, BorderLayout.NORTH);
							// The new list is laid out before the target's bounds are read, so the
							// bounds reflect the rebuilt layout; the scroll itself is deferred to
							// a later Swing event.
							productsScroll.validate();
							productsScroll.repaint();
							if (null != target) {
								final Rectangle bounds = target.getBounds();
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										LoggingManager.info(InitializeLogic.class, "Scroll to bounds: " + bounds);
										productsScroll.getViewport().scrollRectToVisible(bounds);
									}
								});
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Pairs one content file with its optional parsed info and its image. Products are ordered by
	 * their resolved display name.
	 */
	private static class Product implements Comparable<Product> {
		private final File file;
		private final DownloadedProductInfo info;
		private final Image image;

		private Product(final File file, final DownloadedProductInfo info, final Image image) {
			this.file = file;
			this.info = info;
			this.image = image;
		}

		@Override
		public int compareTo(final Product o) {
			String name = resolveInfo().getName();
			String otherName = o.resolveInfo().getName();

			// Both names must be non-null, otherwise compareToIgnoreCase throws and the sort in
			// the scan fails.
			return name.compareToIgnoreCase(otherName);
		}

		/**
		 * When there is no parsed info, a name is built from the path. For
		 * "judge/downloads/Foo.dat", removing the staging prefix leaves "Foo.dat", which is then
		 * passed through FileLibrary.snipExtension.
		 */
		private DownloadedProductInfo resolveInfo() {
			if (null != info)
				return info;

			String name = file.getPath();
			try {
				// substring drops as many leading characters as the prefix has, without checking
				// that they match; it throws, and the full path is kept, only when the path is
				// shorter.
				name = name.substring(MARKETPLACE_CONTENT_STAGING_PATH.length());
			} catch (Exception e) {
				LoggingManager.severe(DownloadedContentGump.class, "Failed to curtail path");
			}
			name = FileLibrary.snipExtension(name);

			// A fresh object on every call, keeping the default publisher and category and
			// replacing only the name.
			DownloadedProductInfo info = new DownloadedProductInfo();
			info.setName(name);

			return info;
		}
	}

	/**
	 * One list entry, built on the Swing thread during a scan; it resolves the product's info once
	 * and reuses it for labels, import and delete.
	 */
	private class ContentArea extends LivePanelOption {
		private final File file;
		private final DownloadedProductInfo info;
		private final Image image;

		private ContentArea(final Product product) {
			this.file = product.file;
			this.info = product.resolveInfo();
			this.image = product.image;
		}

		@Override
		protected JComponent buildContent_Initial() {
			final String publisherLine = "by " + info.getPublisher();
			// Leading spaces separate the category from the publisher, since the flow row below
			// has no horizontal gap.
			final String categoryLine = "    " + info.getCategory();

			JLabel labelTitle = buildLabel(info.getName(), JLabel.LEFT, 20);
			JComponent panelTop = PanelFactory.newClearPanel();
			PanelFactory.fixWidth(labelTitle, 10);
			panelTop.add(labelTitle);
			panelTop.add(LAF.Button.miniXInWrapper(new DeleteAction()), BorderLayout.EAST);

			JComponent panelSub = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			panelSub.add(D20LF.F.goItalic(buildLabel(publisherLine, 14)));
			panelSub.add(buildLabel(categoryLine, 14));

			JComponent panelBottom = PanelFactory.newClearPanel();
			panelBottom.add(LAF.Button.common(new ImportAction()), BorderLayout.EAST);
			panelBottom.add(panelSub, BorderLayout.CENTER);

			JComponent panelRight = PanelFactory.newClearPanel();
			panelRight.add(panelTop);
			panelRight.add(panelBottom, BorderLayout.SOUTH);

			// Thumbnail area of 60x80 on a white tint with value 50.
			BalancedImageArea mia = new BalancedImageArea(image);
			mia.setPreferredSize(new Dimension(60, 80));
			D20TintPanel tinter = new D20TintPanel();
			tinter.assignColor(Color.WHITE, 50);
			tinter.add(mia);

			JComponent holdingPanel = PanelFactory.newClearPanel(new BorderLayout(4, 0));
			holdingPanel.add(tinter, BorderLayout.WEST);
			holdingPanel.add(panelRight);

			return holdingPanel;
		}

		private class ImportAction extends AbstractAction {

			ImportAction() {
				super("Import...");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Swaps the list for an import view inside this same gump, handing over the
				// product info, its file and the gump itself.
				replaceBodyPanel.substituteBody(new ImportContentArea(dm, info, file, DownloadedContentGump.this));
			}
		}

		private class DeleteAction extends AbstractAction {

			private DeleteAction() {
				putValue(SHORT_DESCRIPTION, "Deletes the local copy of this Content");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// The confirmation dialog is shown only when the confirmDlcDelete preference is
				// true; otherwise the entry is deleted at once.
				D20PreferencesModel_DM d20Prefs = (D20PreferencesModel_DM) dm.accessPreferences();
				if (d20Prefs.accessBoolean("confirmDlcDelete"))
					if (!D20LF.Dlg.showConfirmation(blockerView, "Delete the local copy of this Content?"))
						return;

				class DeleteLogic extends BlockerControl {
					DeleteLogic() {
						super(DeleteLogic.class.getName(), "Deleting...", blockerView, false);
						startThread();
					}

					@Override
					protected void work() {
						// A failed content delete only shows an error; the info and thumbnail
						// files are still deleted and a rescan still runs.
						try {
							FileLibrary.deleteOrThrow(file);
						} catch (Exception e) {
							D20LF.Dlg.showError(blockerView, "Unable to delete Content file.", e);
						}
						// File.delete reports failure through its return value, which is ignored
						// here.
						MarketplaceContentLibrary.defineInfoFile(file).delete();
						MarketplaceContentLibrary.defineThumbnailFile(file).delete();

						new InitializeLogic(null);
					}
				}
				new DeleteLogic();
			}
		}
	}

	/**
	 * Marketplace connection for this gump; marketplace is set only while runMarketplace is
	 * building or showing the dialog.
	 */
	private class Live extends GMLive {
		private ContentMarketplaceWRP marketplace = null;

		private Live() {
			super(dm);
		}

		/**
		 * Marks the marketplace as open in the DM for the duration, and the finally block clears
		 * it even if building the dialog throws.
		 */
		private void runMarketplace() throws LiveConnectionException {
			dm.setMarketplaceOpen(true);
			try {

				marketplace = new ContentMarketplaceWRP(this, false);
				final JDialog dlg = marketplace.buildDialog(dm.accessAppBlockerView());

				// Blocks the calling thread until the marketplace dialog is closed
				class CloserWaiter extends WindowAdapter {
					void waitForClose() {
						synchronized (this) {
							try {
								wait();
							} catch (InterruptedException e) {
								LoggingManager.warn(CloserWaiter.class, "Failed to wait", e);
							}
						}
					}

					@Override
					public void windowClosed(WindowEvent e) {
						synchronized (this) {
							notifyAll();
						}
					}
				}

				CloserWaiter waiter = new CloserWaiter();
				// The listener is attached before the dialog is made visible on the Swing thread,
				// so its closing can wake the waiting thread.
				dlg.addWindowListener(waiter);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						dlg.setVisible(true);
					}
				});
				// The calling thread, the logon worker, blocks here until windowClosed calls
				// notifyAll, so this must not run on the Swing thread.
				waiter.waitForClose();
				updateDecryptKeyOnce();
			} finally {
				dm.setMarketplaceOpen(false);
			}
		}

		@Override
		protected ConnectionListener buildConnectionListener() {
			return new Connector();
		}

		@Override
		public void handleNewLicensePurchased(LicenseDetails detail) {
			LoggingManager.severe(Live.class, "Unexpected call to handleNewLicensePurchased", new Exception("stack!"));
		}

		@Override
		public void recognizeProductDownloaded(ProductMetaData metaData) {
			// A finished download triggers a rescan that scrolls to the entry whose resolved name
			// equals the downloaded product's name.
			new InitializeLogic(metaData.getName());
		}

		@Override
		public void postInit() {
			updateDecryptKeyOnce();
		}

		private class Connector extends GMLive.DefaultConnector {
			@Override
			public void sessionInvalidated() {
				super.sessionInvalidated();
				D20LF.Dlg.showInfo(marketplace, MSG_DISCONNECT);
				// Disposing the dialog fires windowClosed, which releases runMarketplace's wait so
				// the worker can disconnect.
				marketplace.disposeWindow();
			}

			@Override
			public void updateConnectionStatus(final boolean isConnected) {
				LoggingManager.info(Connector.class, "^%^%^% isConnected: " + isConnected + "  %^%^%^");
			}
		}
	}

	private class LogonAction extends AbstractAction {

		private LogonAction() {
			super("Launch Marketplace");
			putValue(SHORT_DESCRIPTION, "Launches the d20Pro Content Marketplace. You will need to provide your password to connect.");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// The button stays disabled until the worker's finally block, so it cannot start a
			// second logon while one is running.
			final JButton button = (JButton) e.getSource();
			button.setEnabled(false);

			class LogonLogic extends SafeThread {

				LogonLogic() {
					super(LogonLogic.class.getName());
				}

				/**
				 * Each UserVisibleException shows an error and calls this method again,
				 * re-prompting for the password; only a cancel, success or connection failure ends
				 * the chain.
				 */
				private void attemptLogon(final Live live, final String username) {
					try {
						final MarketplaceLoginWRP wrpLogon = MarketplaceLoginWRP.buildForMarketplace(username);
						wrpLogon.showDialog(dm.accessAppBlockerView());
						final String pass = wrpLogon.extractPassword();
						if (!wrpLogon.isCancelled()) {
							live.logon(username, pass, blockerView);
							LoggingManager.debug(LogonAction.class, "Logged on");
							blockerView.updateMessage("Connected to Marketplace");
							// Disconnects after the marketplace closes, even when runMarketplace
							// throws.
							try {
								live.runMarketplace();
							} finally {
								live.disconnect();
							}
							LoggingManager.debug(LogonAction.class, "Disconnected");
						} else {
							LoggingManager.debug(LogonAction.class, "Canceled");
						}
					} catch (UserCancelledException uce) {
						// Do nothing. Exit gracefully.
					} catch (UserVisibleException uve) {
						D20LF.Dlg.showError(dm.accessAppBlockerView(), uve);
						attemptLogon(live, username);
					} catch (LiveConnectionException lce) {
						ServerUnavailableWRP server = new ServerUnavailableWRP(lce);
						server.showDialog(blockerView);
					}
				}

				@Override
				protected void safeRun() {
					try {
						Live live = new Live();
						// The marketplace user is the DM's server owner; only the password is
						// prompted for.
						final String username = dm.accessRES().getServerOwner();
						live.assignUser(username);
						LoggingManager.debug(LogonAction.class, "Owner: " + username);
						attemptLogon(live, username);
					} catch (Throwable t) {
						D20LF.Dlg.showError(blockerView, "Unexpected error connecting to Marketplace", t);
					} finally {
						button.setEnabled(true);
					}

				}

			}
			new LogonLogic().start();
		}
	}

	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super("Refresh");
			putValue(SHORT_DESCRIPTION, "Scans the file system for any new Content");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			refresh();
		}
	}

	private class DeleteAllAction extends AbstractAction {

		DeleteAllAction() {
			super("Delete All");
			putValue(SHORT_DESCRIPTION, "Deletes all local Content");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Delete All always asks for confirmation, unlike the per-entry delete, which depends
			// on a preference.
			final boolean yes = D20LF.Dlg.showConfirmation(blockerView, "Are you sure you want to delete all local Content?");
			if (!yes)
				return;

			class DeleteAllLogic extends BlockerControl {
				DeleteAllLogic() {
					super(DeleteAllLogic.class.getName(), "Deleting...", blockerView);
					startThread();
				}

				@Override
				protected void work() {
					// The start time lets provideMinimumPause measure the elapsed time against
					// 1500 ms before the rescan.
					final long timeA = System.currentTimeMillis();

					try {
						FileLibrary.deleteTreeContentsOrThrow(new File(MARKETPLACE_CONTENT_STAGING_PATH));
					} catch (IOException e) {
						D20LF.Dlg.showError(blockerView, new UserVisibleException("Failed to delete Content", e));
					}

					SwingLibrary.provideMinimumPause(timeA, 1500L);

					refresh();
				}
			}

			new DeleteAllLogic();
		}
	}

}
