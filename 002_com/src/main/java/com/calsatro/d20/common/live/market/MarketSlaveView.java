/*
 * Shows the detail side of the content marketplace: a large product image on the left and, on the
 * right, a header with title, publisher, price, version and a Purchase or Download button, a
 * scrollable description, and a stack of progress rows for running downloads. A caller picks a
 * tile through show, which highlights it, fills DetailView and reloads the full image only when
 * the product id changes. Purchases run on a BlockerControl thread and downloads on a
 * StoppableRunnable thread. Each of these threads returns to the event thread to swap buttons or
 * remove progress rows. The downloading set and the children of the download area track work in
 * flight, and allowClosingWindow reads the latter.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.StoppableRunnable;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.MessageWithCheckboxWRPFactory;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class MarketSlaveView extends JComponent {
	private final FullImageView fullImageView;
	private final DetailView detailView;
	private final ContentMarketplaceWRP wrp;
	/**
	 * Id of the product whose image and description are shown; it is -1 until the first show, so
	 * the first product never counts as the same product.
	 */
	private int shownProductId;
	/**
	 * Static, so the highlighted tile is shared by every instance of this view; show un-highlights
	 * it before highlighting the new one.
	 */
	private static ProductSummaryArea selectedArea = null;
	/**
	 * Formats the progress percentage with no fraction digits.
	 */
	private static DecimalFormat percentFormat = new DecimalFormat("###");
	/**
	 * Semi-transparent green drawn over the light grey track of the progress bar.
	 */
	private static final Color progressColor = new Color(0, 255, 0, 130);

	/**
	 * True when the encrypted file path that the wrapper resolves for this product exists as a
	 * regular file.
	 */
	private static boolean hasLocalCopy(ProductMetaData pmd) {
		return ContentMarketplaceWRP.resolveLocalEncryptedFile(pmd).isFile();
	}

	MarketSlaveView(ContentMarketplaceWRP wrp) {
		this.wrp = wrp;
		this.fullImageView = new FullImageView();
		this.detailView = new DetailView();

		this.shownProductId = -1;

		JComponent stage = PanelFactory.newClearPanel();
		stage.add(this.fullImageView);
		stage.setBorder(D20LF.Brdr.padded(4));

		// Splits the width evenly: the image stage goes on the left and the detail view on the
		// right.
		setLayout(new GridLayout(1, 2));
		add(stage);
		add(this.detailView);
	}

	/**
	 * owned picks Download over Purchase. Picking the product already shown (same id) skips
	 * reloading the description and image but still refreshes the price and the button, since
	 * ownership and gold balance can change between calls.
	 */
	void show(ProductSummaryArea area, boolean owned) {
		if (null != selectedArea) {
			selectedArea.decorate(false);
		}
		area.decorate(true);
		selectedArea = area;

		ProductMetaData product = area.product;

		int id = product.getId();
		final boolean sameProduct = this.shownProductId == id;

		this.detailView.show(product, owned, sameProduct);

		if (!sameProduct) {
			this.fullImageView.assignImage(product.getFullImageURL());
			this.shownProductId = product.getId();
		}

		this.wrp.keepAlive();
	}

	/**
	 * Removes only the Purchase or Download button; the title, the description and any running
	 * downloads stay on screen.
	 */
	void showNothing() {
		this.detailView.actionArea.removeAll();
		this.detailView.actionArea.validate();
		this.detailView.actionArea.repaint();
	}

	private static D20TintPanel createHeaderPanel() {
		D20TintPanel bg = new D20TintPanel();
		bg.assignColor(MarketLAF.Clr.slaveHeaderBG(), 150);
		return bg;
	}

	/**
	 * Each download adds one progress row to downloadArea and removes it when it ends, so an empty
	 * area means no download is running.
	 */
	boolean allowClosingWindow() {
		return this.detailView.downloadArea.getComponentCount() == 0;
	}

	private class DetailView extends JComponent {
		private JTextArea titleArea;
		private JLabel publisherLabel;
		private JLabel versionLabel;
		private MarketLAF.Lbl.PriceLabel priceLabel;
		private JComponent actionArea;
		private final JComponent downloadArea;
		private final JComponent descriptionArea;
		/**
		 * Products with a running or completed download; a DownloadAction for a member starts
		 * disabled. A failed or cancelled download removes its product, while a successful one
		 * keeps it.
		 */
		private final Set<ProductMetaData> downloading;
		/**
		 * Whether a purchase starts its download right away; the confirmation checkbox and the
		 * purchase follow-up on the event thread both use it.
		 */
		private final AtomicBoolean autoDownload = new AtomicBoolean(true);

		private DetailView() {
			this.downloading = new HashSet();

			this.descriptionArea = LAF.Area.clear();
			// One column, with one row for each running download.
			this.downloadArea = LAF.Area.clear(new GridLayout(0, 1));

			setLayout(new BorderLayout());
			add(buildHeader(), "North");
			add(this.descriptionArea, "Center");
			add(this.downloadArea, "South");
		}

		/**
		 * Draws a 1 px separator along the left edge, between the image and the details.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			Dimension d = getSize();
			g.setColor(new Color(158, 152, 123));
			g.drawLine(0, 0, 0, d.height - 1);
		}

		private JComponent buildHeader() {
			this.publisherLabel = MarketLAF.Lbl.publisher();
			this.priceLabel = new MarketLAF.Lbl.PriceLabel();
			this.priceLabel.setBorder(D20LF.Brdr.padded(0, 0, 4, 0));
			this.versionLabel = MarketLAF.Lbl.version();

			this.actionArea = PanelFactory.newClearPanel(new BorderLayout());
			// Placeholder shown before any product is chosen: a null product makes DownloadAction
			// disabled, with '?' in its tooltip.
			this.actionArea.add(LAF.Button.common(new DownloadAction(null)), "East");

			JComponent northArea = Box.createVerticalBox();
			northArea.add(this.actionArea);
			northArea.add(Box.createVerticalStrut(6));
			northArea.add(LAF.Area.Floating.horizontal(this.priceLabel));
			northArea.add(LAF.Area.Floating.horizontal(this.versionLabel));

			JComponent textArea = PanelFactory.newClearPanel(new BorderLayout());
			this.titleArea = MarketLAF.Lbl.title();
			textArea.add(this.titleArea, "North");
			textArea.add(this.publisherLabel, "South");

			D20TintPanel header = createHeaderPanel();
			header.add(northArea, "East");
			header.add(textArea, "Center");
			header.add(PanelFactory.fixHeight(PanelFactory.newClearPanel(), 6), "South");
			header.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 5));

			return header;
		}

		private void refresh() {
			validate();
			repaint();
		}

		/**
		 * Only a new product rebuilds the title, description, publisher and version; price and
		 * action button are rebuilt on every call.
		 */
		void show(ProductMetaData product, boolean owned, boolean sameProduct) {
			if (!sameProduct) {
				JEditorPane viewer = LAF.Text.html();

				this.titleArea.setText(product.getName());

				String desc = product.getDescriptionURL();
				viewer.setText("");
				if (desc.startsWith("http://") || desc.startsWith("https://")) {
					try {
						viewer.setPage(desc);
					} catch (IOException e) {
						LoggingManager.warn(MarketSlaveView.class, "Failed to load URL description", e);
						viewer.setText("Description not available");
					}
				} else {
					if (desc.isEmpty()) {
						desc = "<html>No description is provided.</html>";
					}
					viewer.setText(desc);
				}

				JScrollPane sPane = LAF.Area.sPane(viewer, 20, 31);
				sPane.setBorder(BorderFactory.createEmptyBorder(2, 10, 0, 0));
				sPane.getViewport().setBorder(null);
				// Moves the caret to the start so the description opens at its top.
				viewer.setCaretPosition(0);

				// Replaces the previous product's scroll pane instead of reusing it.
				this.descriptionArea.removeAll();
				this.descriptionArea.add(sPane, "Center");
				this.descriptionArea.validate();
				this.descriptionArea.repaint();

				String pub = product.getPublisher();
				if (pub.isEmpty()) {
					pub = "Anonymous";
				}
				this.publisherLabel.setText(pub);
				this.publisherLabel.setToolTipText("Published by: " + pub);

				String version = product.getVersion();
				if(null == version) {
					// fail to legacy 3.2.0
					version = "3.2.0";
				}
				this.versionLabel.setText('v'+version);
				// Black means the running version meets the requirement, while a
				// UserVisibleException from the check turns the label red. A null version passes
				// the check, so the fallback label is black.
				try {
					verifyVersionIsSufficient(product);
					this.versionLabel.setForeground(Color.BLACK);
					this.versionLabel.setToolTipText(product.getName()+" is compatible with d20Pro version "+version+" and greater.");
				} catch (UserVisibleException uve) {
					this.versionLabel.setForeground(Color.RED);
					this.versionLabel.setToolTipText(product.getName()+" requires an upgrade to at least d20Pro version "+version+".");
				}
			}

			int price = product.getPrice();
			this.priceLabel.setText(Long.toString(price));
			// Available only when the product is not owned and is affordable; for example, price
			// 50 with a balance of 40 shows as unavailable.
			this.priceLabel.setAvailable((!owned) && (price <= MarketSlaveView.this.wrp.goldBalance()));

			// A fresh action is built on each call so its enabled state reflects the current
			// balance and download set.
			this.actionArea.removeAll();
			AbstractAction action = owned ? new DownloadAction(product) : new PurchaseAction(product);
			this.actionArea.add(LAF.Button.common(action));

			validate();
			repaint();
		}

		private class PurchaseAction extends AbstractAction {
			private final ProductMetaData product;

			private PurchaseAction(ProductMetaData product) {
				super("Purchase");

				this.product = product;
				// Same rule as the price label: a price above the current gold balance disables
				// the button from the start.
				if (product.getPrice() > MarketSlaveView.this.wrp.goldBalance()) {
					setEnabled(false);
					putValue("ShortDescription", "Please add Gold to your account in order to unlock " + this.product.getName());
				} else {
					putValue("ShortDescription", "Purchase " + this.product.getName());
				}
			}

			/**
			 * Steps run in order: version check, modal confirmation, then the purchase thread; a
			 * failed check or a cancel returns before purchaseProduct is called.
			 */
			public void actionPerformed(ActionEvent e) {
				try {
					verifyVersionIsSufficient(product);
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(MarketSlaveView.this.wrp.blocker(), uve);
					return;
				}

				MGOKCancelReadyPanel okWRP = MessageWithCheckboxWRPFactory.buildOKCancel(new CheckboxControl());
				okWRP.showDialog(MarketSlaveView.this.wrp);

				if (okWRP.isCancelled()) {
					LoggingManager.info(PurchaseAction.class, "Purchase canceled");
					return;
				}

				// Runs purchaseProduct off the event thread under the wrapper's blocker with the
				// text "Completing purchase..."; the block delay is set to 0 before startThread,
				// so it applies to this run.
				class PurchaseLogic extends BlockerControl {
					PurchaseLogic() {
						super(PurchaseLogic.class.getName(), "Completing purchase...", MarketSlaveView.this.wrp.blocker(), false);
						setBlockDelay(0);
						startThread();
					}

					protected void work() {
						// Only a true result changes the UI; false leaves the Purchase button in
						// place.
						if (MarketSlaveView.this.wrp.purchaseProduct(PurchaseAction.this.product.getId())) {
							// The button swap touches Swing components from the worker thread, so
							// it is queued on the event thread with invokeLater.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									MarketSlaveView.DetailView.this.actionArea.removeAll();
									JButton b = LAF.Button.common(new MarketSlaveView.DetailView.DownloadAction(PurchaseAction.this.product));
									MarketSlaveView.DetailView.this.actionArea.add(b);

									MarketSlaveView.DetailView.this.priceLabel.setAvailable(false);
									MarketSlaveView.DetailView.this.refresh();

									if (MarketSlaveView.DetailView.this.autoDownload.get()) {
										// Clicking the new Download button runs its full
										// actionPerformed, including the local-copy, version and
										// concurrency checks.
										b.doClick();
									}
								}
							});
						}
					}
				}
				new PurchaseLogic();
			}

			/**
			 * Feeds the confirmation dialog; the checkbox reads and writes autoDownload, so the
			 * choice carries over to later purchases in this view.
			 */
			private class CheckboxControl implements MessageWithCheckboxWRPFactory.Control {
				public String getTitle() {
					return "Confirm Purchase";
				}

				public String getMessage() {
					return "Purchase '" + PurchaseAction.this.product.getName() + "' for " + PurchaseAction.this.product.getPrice() + " gold?";
				}

				public Dimension getMessageSize() {
					return MessageWithCheckboxWRPFactory.getDefaultMessageSize();
				}

				public String getCheckboxText() {
					return "Begin download automatically";
				}

				public boolean isCheckboxSelected() {
					return MarketSlaveView.DetailView.this.autoDownload.get();
				}

				public void recognizeSelected(boolean yes) {
					MarketSlaveView.DetailView.this.autoDownload.set(yes);
				}

				public boolean isModal() {
					return true;
				}
			}
		}

		private class DownloadAction extends AbstractAction {
			private final ProductMetaData product;

			private DownloadAction(ProductMetaData product) {
				super("Download");

				// Disabled for the null placeholder and for products already in the downloading
				// set.
				boolean enabled = (null != product) && (!MarketSlaveView.DetailView.this.downloading.contains(product));
				setEnabled(enabled);

				String prodName = null != product ? product.getName() : "?";
				putValue("ShortDescription", enabled ? "Download a local copy of " + prodName + "." : "A copy of " + prodName + " is already downloaded.");
				this.product = product;
			}

			/**
			 * The checks run in order: a replace confirmation if a local file exists, a version
			 * check, then at most 3 running downloads. Only after all three pass is the product
			 * marked as downloading and the clicked button disabled.
			 */
			public void actionPerformed(ActionEvent e) {
				if (MarketSlaveView.hasLocalCopy(this.product)) {
					if (!D20LF.Dlg.showConfirmation(MarketSlaveView.this.wrp, "A copy of this Product has already been downloaded. Replace it?")) {
						return;
					}
				}

				try {
					verifyVersionIsSufficient(product);
				}catch (UserVisibleException uve){
					D20LF.Dlg.showError(MarketSlaveView.this.wrp.blocker(), uve);
					return;
				}

				// Counts progress rows; for example, with three downloads running, a fourth click
				// shows the notice and starts nothing.
				if (MarketSlaveView.DetailView.this.downloadArea.getComponentCount() >= 3) {
					D20LF.Dlg.showInfo(MarketSlaveView.DetailView.this.actionArea, "Please do not download more than 3 products simultaneously.");
					return;
				}

				MarketSlaveView.DetailView.this.downloading.add(this.product);

				// The source button is kept so the cleanup can re-enable or relabel it.
				final AbstractButton button = (AbstractButton) e.getSource();
				button.setEnabled(false);

				final MarketSlaveView.DownloadInProgressArea dipArea = new MarketSlaveView.DownloadInProgressArea(this.product);
				MarketSlaveView.DetailView.this.downloadArea.add(dipArea);
				MarketSlaveView.DetailView.this.refresh();

				class DownloadLogic extends StoppableRunnable {
					private boolean succeeded = false;

					DownloadLogic() {
						super(DownloadLogic.class.getName());
						startThread();
					}

					public void run() {
						try {
							// dipArea supplies the stopper, the progress listener and the cancel
							// button; the catch below handles UserCancelledException by showing
							// "Download canceled.".
							MarketSlaveView.this.wrp.downloadProduct(dipArea.stopper, dipArea, dipArea.cancelButton, DownloadAction.this.product.getId());
							this.succeeded = true;

							MarketSlaveView.this.wrp.accessLive().triggerHint("marketplace_successful_download", MarketSlaveView.this.wrp);

							// Keeps the finished row visible for 1.5 s before cleanup removes it.
							SwingLibrary.providePause(1500L);
						} catch (UserCancelledException uce) {
							dipArea.updateProgress(0.0F, "Download canceled.");
							SwingLibrary.providePause(1500L);
						} catch (Exception eGeneral) {
							D20LF.Dlg.showError(MarketSlaveView.this.wrp, "Unexpected problem during download", eGeneral);
						} finally {
							// Cleanup runs on every outcome: the row is removed. A failure frees
							// the product and re-enables the button. A success relabels the button
							// "Success", leaves it disabled and keeps the product in downloading.
							SwingSafe.runWait(new SafeRunnable("DownloadLogic:Clean") {
								protected void safeRun() {
									MarketSlaveView.DetailView.this.downloadArea.remove(dipArea);
									MarketSlaveView.DetailView.this.refresh();
									if (!DownloadLogic.this.succeeded) {
										MarketSlaveView.DetailView.this.downloading.remove(MarketSlaveView.DetailView.DownloadAction.this.product);
										button.setEnabled(true);
									} else {
										button.setText("Success");
									}
								}
							});
						}
					}
				}

				new DownloadLogic();
			}
		}
	}

	/**
	 * Compares the dot-separated numeric parts of the required version with D20.VERSION from the
	 * left, and the first part that differs decides. For example, required 3.4.1 against a current
	 * 3.5: the second part gives 5 > 4, so it returns. Only as many parts as the shorter string
	 * has are compared, so 3.4.1 against 3.4 passes. A null or empty requirement passes, and a
	 * non-numeric part throws UserVisibleException.
	 */
	void verifyVersionIsSufficient(ProductMetaData product)throws UserVisibleException{
		String sufficientVersion = product.getVersion();

		if(null == sufficientVersion || sufficientVersion.isEmpty()){
			// legacy
			return;
		}

		String[] reqVersionParts = sufficientVersion.split("\\.");
		String[] currentVersionParts = D20.VERSION.split("\\.");

		try{
			for(int i=0; i<currentVersionParts.length && i<reqVersionParts.length; i++){
				int req = Integer.parseInt(reqVersionParts[i]);
				int current = Integer.parseInt(currentVersionParts[i]);

				if(current > req)
					return;

				if(req > current)
					throw new UserVisibleException(product.getName()+" requires at least version "+sufficientVersion+". Please first upgrade your d20Pro and then try again.");
			}
			return; // all compared parts are equal
		}catch(NumberFormatException nfe){
			throw new UserVisibleException("Failed to parse product version: "+sufficientVersion);
		}
	}

	/**
	 * Image area for the large product image on the left of the view.
	 */
	private class FullImageView extends BalancedImageArea {
		// Just differs by class
	}

	/**
	 * One progress row per running download: product name, status text, a percentage bar and a
	 * cancel button tied to the stopper that the download thread receives.
	 */
	private class DownloadInProgressArea extends JComponent implements ProgressListener {
		private final Stoppable stopper;
		private final JButton cancelButton;
		private final JLabel statusLabel;
		private final JLabel percentLabel;
		/**
		 * Fraction from 0 to 1 that the bar painter reads.
		 */
		@SuppressWarnings("FieldCanBeLocal")
		private float progress = 0.0F;

		private DownloadInProgressArea(ProductMetaData product) {
			this.stopper = new Stoppable();
			this.statusLabel = LAF.Label.common("Initializing...");
			D20LF.F.reduce(this.statusLabel, 2.0F);

			this.percentLabel = LAF.Label.common(" ");
			PanelFactory.fixWidth(this.percentLabel, 36);

			this.cancelButton = LAF.Button.stopperCancel(this.stopper);

			JComponent textArea = LAF.Area.clear();
			textArea.add(LAF.Label.common(product.getName()), "North");
			textArea.add(this.statusLabel, "South");

			JComponent header = MarketSlaveView.createHeaderPanel();
			header.setLayout(new BorderLayout(2, 0));
			header.setBorder(D20LF.Brdr.padded(0, 4, 0, 2));

			class PercCompleteArea extends JComponent {
				PercCompleteArea() {
					setLayout(new BorderLayout());
					add(MarketSlaveView.DownloadInProgressArea.this.percentLabel, "Center");
				}

				/**
				 * Paints a light grey track inset 4 px at top and bottom, fills progress times
				 * width in green and centres the rounded percentage. For example, progress 0.37 on
				 * a bar 100 px wide fills 37 px and reads 37%.
				 */
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					Dimension size = getSize();

					g.setColor(Color.LIGHT_GRAY);
					int h = size.height - 8;
					g.fillRect(0, 4, size.width, h);

					g.setColor(MarketSlaveView.progressColor);
					g.fillRect(0, 4, (int) (size.width * MarketSlaveView.DownloadInProgressArea.this.progress), h);
					String perc = MarketSlaveView.percentFormat.format(MarketSlaveView.DownloadInProgressArea.this.progress * 100.0F) + '%';
					JAdvImageFactory.paintLabel(g, size.width / 2, size.height / 2 - 1, perc, MarketSlaveView.DownloadInProgressArea.this.statusLabel.getFont(), Color.BLACK);
				}
			}

			PercCompleteArea perc = new PercCompleteArea();
			header.add(perc, "West");
			header.add(textArea, "Center");
			header.add(LAF.Area.Floating.vertical(this.cancelButton), "East");

			setLayout(new BorderLayout());
			setBorder(D20LF.Brdr.padded(2, 0, 0, 0));
			add(header, "Center");
		}

		public void updateMessage(String msg) {
			SwingSafe.setText(this.statusLabel, msg);
		}

		/**
		 * Takes a percentage from 0 to 100 and stores it as a fraction, so 37 becomes 0.37.
		 */
		public void updateProgress(float percent) {
			this.progress = (percent / 100.0F);
			this.percentLabel.repaint();
		}

		public void updateProgress(float percent, String msg) {
			updateProgress(percent);
			updateMessage(msg);
		}
	}
}
