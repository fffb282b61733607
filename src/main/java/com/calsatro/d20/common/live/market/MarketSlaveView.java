/*
 * Shows the marketplace detail pane for one product: its full image on the left and, on the right,
 * its title, publisher, price, version, HTML description, a Purchase or Download button and a
 * queue of running downloads. Callers pass a ProductSummaryArea to show. It highlights that area,
 * rebuilds the price and button, and reloads the image and text only when the product id changes.
 * Purchases and downloads run through BlockerControl and StoppableRunnable tasks, and their widget
 * changes go back through invokeLater or SwingSafe. The downloading-product set and the
 * auto-download flag are shared by the actions, the confirmation dialog and those tasks.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.common.threading.StoppableRunnable;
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

public final class MarketSlaveView extends JComponent {
    private final FullImageView fullImageView;
    private final DetailView detailView;
    private final ContentMarketplaceWRP marketplace;
    /**
     * Id of the product whose image and description are on screen. It is -1 until the first
     * selection, so the first call to show always loads them.
     */
    private int selectedProductId;
    /**
     * Static, so a single highlighted summary area is shared by every instance of this view. show
     * removes its highlight before marking the new area.
     */
    private static ProductSummaryArea selectedArea = null;
    private static final Color progressColor = new Color(0, 255, 0, 130);
    /**
     * The "###" pattern prints the percentage with no decimals, so 42.0 becomes "42".
     */
    private static DecimalFormat percentFormat = new DecimalFormat("###");

    //------------------

    MarketSlaveView(ContentMarketplaceWRP wrp) {
        this.marketplace = wrp;

        this.fullImageView = this.new FullImageView();
        this.detailView = new DetailView();
        this.selectedProductId = -1;

        // The image sits in a padded clear panel so the left grid cell keeps a margin around it.
        JComponent pnl = PanelFactory.newClearPanel();
        pnl.add(this.fullImageView);
        pnl.setBorder(D20LF.Brdr.padded(4));
        // One row and two columns: the image panel on the left and the detail view on the right,
        // each getting half the width.
        setLayout(new GridLayout(1, 2));

        add(pnl);
        add(this.detailView);
    }

    void show(ProductSummaryArea area, boolean isOwned) {
        if (null != selectedArea)
            selectedArea.decorate(false);

        area.decorate(true);

        selectedArea = area;

        ProductMetaData product = area.product;

        // Products are compared by id, not by object, to decide whether the image and the
        // descriptive text are reloaded. The price and the action button are rebuilt on every
        // call.
        int targetId = product.getId();
        boolean isAlreadySelected = this.selectedProductId == targetId;

        this.detailView.show(product, isOwned, isAlreadySelected);

        // For example, selecting product 7 twice loads its image on the first call only.
        if (!isAlreadySelected) {

            String url = product.getFullImageURL();
            this.fullImageView.assignImage(url);
            this.selectedProductId = product.getId();
        }

        // keepAlive is called on every selection, whether or not it repeats the current one.
        this.marketplace.keepAlive();
    }

    /**
     * Only the action button area is cleared. The title, description, price and image of the last
     * product stay visible.
     */
    void showNothing() {
        this.detailView.actionArea.removeAll();
        this.detailView.actionArea.validate();
        this.detailView.actionArea.repaint();
    }

////////////////////

    private class FullImageView extends BalancedImageArea {

    }

    /**
     * The header and every download row are built here, so they share the same tinted background
     * colour, with 150 passed alongside that colour.
     */
    private static D20TintPanel createHeaderPanel() {
        D20TintPanel newInstance = new D20TintPanel();
        newInstance.assignColor(MarketLAF.Clr.slaveHeaderBG(), 150);
        return newInstance;
    }

    private class DetailView extends JComponent {

        private JTextArea titleArea;

        private JLabel publisherLabel;
        private MarketLAF.Lbl.PriceLabel priceLabel;
        private JLabel versionLabel;

        private JComponent actionArea;

        private final JComponent downloadQueueArea;

        private final JComponent descriptionArea;

        /**
         * Products whose download is running or has succeeded. A DownloadAction built for one of
         * these starts disabled, and a failed or cancelled download takes the product out again.
         */
        private final Set<ProductMetaData> downloadingProducts;

        /**
         * Starts true. The confirmation dialog's checkbox shows it and updates it, and the success
         * handler in PurchaseLogic reads it.
         */
        private final AtomicBoolean autoDownload;

        private DetailView() {
            this.downloadingProducts = new HashSet();
            this.descriptionArea = LAF.Area.clear();
            // GridLayout(0, 1) gives one column with one row per running download. Its component
            // count is what the limit of three and allowClosingWindow check.
            this.downloadQueueArea = LAF.Area.clear(new GridLayout(0, 1));
            this.autoDownload = new AtomicBoolean(true);

            setLayout(new BorderLayout());

            add(buildHeader(), BorderLayout.NORTH);
            add(this.descriptionArea, BorderLayout.CENTER);
            add(this.downloadQueueArea, BorderLayout.SOUTH);
        }

        /*
         * Paint the Left side for emphasis of action.
         */

        public void paint(Graphics g) {
            // super.paint runs first, so the border line is drawn over the children and is not
            // hidden by them.
            super.paint(g);

            Dimension size = getSize();

            g.setColor(new Color(158, 152, 123));
            // Draws a one-pixel vertical line down the left edge, from the top row to the bottom
            // row.
            g.drawLine(0, 0, 0, size.height - 1);
        }

        //-----------------

        private JComponent buildHeader() {
            this.publisherLabel = MarketLAF.Lbl.publisher();
            this.priceLabel = new MarketLAF.Lbl.PriceLabel();
            this.priceLabel.setBorder(D20LF.Brdr.padded(0, 0, 4, 0));
            this.versionLabel = MarketLAF.Lbl.version();

            this.actionArea = PanelFactory.newClearPanel(new BorderLayout());
            // This is a placeholder built with a null product. DownloadAction disables itself for
            // null, so a disabled Download button shows until show replaces it.
            this.actionArea.add(LAF.Button.common(this.new DownloadAction(null)), BorderLayout.EAST);

            JComponent pnlData = Box.createVerticalBox();
            pnlData.add(this.actionArea);
            pnlData.add(Box.createVerticalStrut(6));
            pnlData.add(LAF.Area.Floating.horizontal(this.priceLabel));
            pnlData.add(LAF.Area.Floating.horizontal(this.versionLabel));

            JComponent pnlInfo = PanelFactory.newClearPanel(new BorderLayout());
            this.titleArea = MarketLAF.Lbl.title();
            pnlInfo.add(this.titleArea, BorderLayout.NORTH);
            pnlInfo.add(this.publisherLabel, BorderLayout.SOUTH);

            D20TintPanel headerBG = createHeaderPanel();
            headerBG.add(pnlData, BorderLayout.EAST);
            headerBG.add(pnlInfo, BorderLayout.CENTER);
            // A fixed 6-pixel spacer under the header contents.
            headerBG.add(PanelFactory.fixHeight(PanelFactory.newClearPanel(), 6), BorderLayout.SOUTH);

            headerBG.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 5));

            return headerBG;
        }

        /**
         * Re-lays out and repaints the whole detail view after its children are added or removed.
         */
        private void refresh() {
            validate();
            repaint();
        }

        /**
         * When isAlreadySelected is true, only the price and action button are rebuilt. Otherwise
         * the title, description, publisher and version are reloaded first.
         */
        void show(ProductMetaData product, boolean isOwned, boolean isAlreadySelected) {
            if (!isAlreadySelected) {
                // Each newly selected product gets a fresh HTML pane, which replaces the previous
                // scroll pane in descriptionArea.
                JEditorPane edp_description = LAF.Text.html();
                this.titleArea.setText(product.getName());

                String descriptionURL = product.getDescriptionURL();

                edp_description.setText("");

                if (descriptionURL.startsWith("http://") || descriptionURL.startsWith("https://"))
                    try {
                        edp_description.setPage(descriptionURL);
                    } catch (IOException iOE) {
                        LoggingManager.warn(MarketSlaveView.class, "Failed to load URL description", iOE);
                        edp_description.setText("Description not available");
                    }
                else {
                    if (descriptionURL.isEmpty())
                        descriptionURL = "<html>No description is provided.</html>";
                    edp_description.setText(descriptionURL);
                }
                JScrollPane sP_description = LAF.Area.sPane(edp_description, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                sP_description.setBorder(BorderFactory.createEmptyBorder(2, 10, 0, 0));
                sP_description.getViewport().setBorder(null);
                // Putting the caret at 0 makes the scroll pane open at the top of the text.
                edp_description.setCaretPosition(0);

                // Clearing first keeps exactly one description scroll pane in the area.
                this.descriptionArea.removeAll();
                this.descriptionArea.add(sP_description, BorderLayout.CENTER);

                this.descriptionArea.validate();
                this.descriptionArea.repaint();

                String publisherName = product.getPublisher();
                if (publisherName.isEmpty())
                    publisherName = "Anonymous";
                this.publisherLabel.setText(publisherName);
                this.publisherLabel.setToolTipText("Published by: " + publisherName);

                String version = product.getVersion();
                // A null version is displayed as 3.2.0. verifyVersionIsSufficient returns without
                // checking when the version is null, so such a product is always painted as
                // compatible.
                if (null == version)
                    version = "3.2.0";
                this.versionLabel.setText('v' + version);

                // The label turns black with a compatibility tooltip when the check passes. It
                // turns red with an upgrade tooltip when the check throws, which includes a
                // version that cannot be parsed.
                try {
                    verifyVersionIsSufficient(product);
                    this.versionLabel.setForeground(Color.BLACK);
                    this.versionLabel.setToolTipText(product.getName() + " is compatible with d20Pro version " + version + " and greater.");
                } catch (UserVisibleException rcE) {
                    this.versionLabel.setForeground(Color.RED);
                    this.versionLabel.setToolTipText(product.getName() + " requires an upgrade to at least d20Pro version " + version + ".");
                }
            }
            int price = product.getPrice();
            this.priceLabel.setText(Long.toString(price));
            // The price shows as available only for an unowned, affordable product. For example, a
            // price of 50 with a balance of 40 shows as unavailable.
            this.priceLabel.setAvailable(!isOwned && price <= marketplace.goldBalance());

            this.actionArea.removeAll();
            // Owned products get Download and all others get Purchase. The button is rebuilt on
            // every call, so it reflects the current ownership and balance.
            AbstractAction action = isOwned ? this.new DownloadAction(product) : this.new PurchaseAction(product);
            this.actionArea.add(LAF.Button.common(action));

            validate();
            repaint();
        }

        private class PurchaseAction extends AbstractAction {

            private final ProductMetaData product;

            private PurchaseAction(ProductMetaData product) {
                super("Purchase");
                this.product = product;

                // Affordability is fixed when the action is built. For example, a price of 100
                // with a balance of 99 gives a disabled button whose tooltip asks for more gold.
                if (product.getPrice() > marketplace.goldBalance()) {
                    setEnabled(false);
                    putValue(SHORT_DESCRIPTION, "Please add Gold to your account in order to unlock " + this.product.getName());
                } else
                    putValue(SHORT_DESCRIPTION, "Purchase " + this.product.getName());
            }

            public void actionPerformed(ActionEvent e) {
                try {
                    // The version check runs before the confirmation dialog, so an incompatible
                    // product never reaches purchaseProduct.
                    verifyVersionIsSufficient(this.product);
                } catch (UserVisibleException rcE) {
                    D20LF.Dlg.showError(marketplace.blocker(), rcE);
                    return;
                }

                //Confirm
                MGOKCancelReadyPanel MGOKCancelReadyPanel = MessageWithCheckboxWRPFactory.buildOKCancel(this.new CheckboxControl());
                MGOKCancelReadyPanel.showDialog(marketplace);

                if (MGOKCancelReadyPanel.isCancelled()) {
                    LoggingManager.info(PurchaseAction.class, "Purchase canceled");
                    return;
                }

                // Constructing PurchaseLogic starts its thread, so the instance does not need to
                // be kept.
                new PurchaseLogic();
            }

            private class CheckboxControl implements MessageWithCheckboxWRPFactory.Control {

                public String getTitle() {
                    return "Confirm Purchase";
                }

                public String getMessage() {
                    return "Purchase '" + product.getName() + "' for " + product.getPrice() + " gold?";
                }

                public Dimension getMessageSize() {
                    return MessageWithCheckboxWRPFactory.getDefaultMessageSize();
                }

                public String getCheckboxText() {
                    return "Begin download automatically";
                }

                /**
                 * The checkbox starts from the last choice made, because autoDownload keeps its
                 * value across purchases in this view.
                 */
                public boolean isCheckboxSelected() {
                    return autoDownload.get();
                }

                public void recognizeSelected(boolean isAuto) {
                    autoDownload.set(isAuto);
                }

                public boolean isModal() {
                    return true;
                }

            }

            private class PurchaseLogic extends BlockerControl {

                private PurchaseLogic() {
                    super(PurchaseLogic.class.getName(), "Completing purchase...", marketplace.blocker(), false);
                    // A block delay of 0 puts the "Completing purchase..." blocker up immediately.
                    setBlockDelay(0);
                    startThread();
                }

                protected void work() {
                    // When purchaseProduct returns false nothing changes and the Purchase button
                    // stays. When it returns true, the widget changes are posted with invokeLater.
                    boolean worked = marketplace.purchaseProduct(product.getId());
                    if (worked)
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                actionArea.removeAll();
                                // Purchase is replaced by Download and the price is marked
                                // unavailable. If autoDownload is set, the new button is clicked,
                                // which runs the full DownloadAction flow, including its own
                                // confirmation.
                                JButton butAction = LAF.Button.common(DetailView.this.new DownloadAction(product));
                                actionArea.add(butAction);
                                priceLabel.setAvailable(false);
                                refresh();

                                if (autoDownload.get())
                                    butAction.doClick();
                            }
                        });
                }

            }

        }

        private class DownloadAction extends AbstractAction {

            private final ProductMetaData product;

            private DownloadAction(ProductMetaData product) {
                super("Download");

                // The action is enabled only for a real product that is not already in
                // downloadingProducts. The null case is the header placeholder.
                boolean enabled = null != product && !downloadingProducts.contains(product);
                setEnabled(enabled);

                String name = null == product ? "?" : product.getName();

                String desc;
                if (enabled)
                    desc = "Download a local copy of " + name + ".";
                else
                    desc = "A copy of " + name + " is already downloaded.";

                putValue(SHORT_DESCRIPTION, desc);

                this.product = product;
            }

            /**
             * Order of steps: confirm, check the version, enforce the limit of three downloads,
             * record the product, disable the clicked button, add a progress row, then start
             * DownloadLogic. Any early return leaves no trace.
             */
            public void actionPerformed(final ActionEvent e) {
                //Confirm
                if (!ContentMarketplaceWRP.confirmDownload(marketplace, this.product))
                    return;

                try {
                    verifyVersionIsSufficient(this.product);
                } catch (UserVisibleException rcE) {
                    D20LF.Dlg.showError(marketplace.blocker(), rcE);
                    return;
                }

                //Guard threshold
                if (downloadQueueArea.getComponentCount() >= 3) {
                    D20LF.Dlg.showInfo(actionArea, "Please do not download more than 3 products simultaneously.");
                    return;
                }

                // The product is recorded before the thread starts, so any Download button built
                // meanwhile for the same product comes up disabled.
                downloadingProducts.add(this.product);

                //Start download & graphics
                final AbstractButton button = (AbstractButton) e.getSource();
                button.setEnabled(false);

                final DownloadInProgressArea dipArea = new DownloadInProgressArea(this.product);
                downloadQueueArea.add(dipArea);
                refresh();

                //Assemble task
                class DownloadLogic extends StoppableRunnable {

                    /**
                     * Set only when downloadProduct returns without throwing. The cleanup uses it
                     * to choose between allowing a retry and showing Success.
                     */
                    private boolean succeeded = false;

                    private DownloadLogic() {
                        super(DownloadLogic.class.getName());
                        startThread();
                    }

                    public void run() {
                        try {
                            // The progress row supplies the Stoppable, the progress listener and
                            // the stop button for this download.
                            marketplace.downloadProduct(dipArea.stopper, dipArea, dipArea.stopButton, product.getId());
                            this.succeeded = true;

                            marketplace.accessLive().triggerHint("marketplace_successful_download", marketplace);

                            // Allow percent-completed to render a sec then clean.
                            SwingLibrary.providePause(1500);

                        } catch (UserCancelledException uCE) {
                            // A cancel resets the bar to 0 and shows a message. The return still
                            // runs the finally block, so the row is removed after the pause.
                            dipArea.updateProgress(0, "Download canceled.");

                            // Allow percent-completed to render a sec then clean.
                            SwingLibrary.providePause(1500);
                            return;

                        } catch (Exception exc) {
                            // Any other exception shows an error dialog. succeeded stays false, so
                            // the cleanup lets the product be downloaded again.
                            D20LF.Dlg.showError(marketplace, "Unexpected problem during download", exc);
                            return;

                        } finally {
                            // Clean up
                            SwingSafe.runWait(new SafeRunnable("DownloadLogic:Clean") {
                                protected void safeRun() {
                                    downloadQueueArea.remove(dipArea);
                                    refresh();

                                    // After a success the product stays in downloadingProducts, so
                                    // later Download buttons for it start disabled.
                                    if (!DownloadLogic.this.succeeded) {
                                        // Allow the product to be downloaded again.
                                        downloadingProducts.remove(product);
                                        button.setEnabled(true);
                                    } else
                                        button.setText("Success");
                                }
                            });
                        }
                    }
                }

                new DownloadLogic();
            }

        }

        /**
         * One row in the download queue. As the ProgressListener passed to downloadProduct, it
         * receives status messages and percentages. It also owns the Stoppable that its cancel
         * button triggers.
         */
        private class DownloadInProgressArea extends JComponent implements ProgressListener {

            private final Stoppable stopper;
            private final JButton stopButton;

            private JLabel statusLabel;
            private JLabel percentLabel;
            /**
             * Progress as a fraction from 0 to 1. updateProgress writes it and PercCompleteArea
             * paints it.
             */
            private float progress = 0f;

            private DownloadInProgressArea(ProductMetaData product) {
                super();

                this.stopper = new Stoppable();
                this.statusLabel = LAF.Label.common("Initializing...");
                D20LF.F.reduce(this.statusLabel, 2);

                this.percentLabel = LAF.Label.common(" ");
                // Fixing the label's width fixes the width of the cell that the progress bar
                // fills.
                PanelFactory.fixWidth(this.percentLabel, 36);

                this.stopButton = LAF.Button.stopperCancel(this.stopper);

                JComponent statusArea = LAF.Area.clear();
                statusArea.add(LAF.Label.common(product.getName()), BorderLayout.NORTH);
                statusArea.add(this.statusLabel, BorderLayout.SOUTH);

                D20TintPanel labelPanel = createHeaderPanel();
                labelPanel.setLayout(new BorderLayout(2, 0));
                labelPanel.setBorder(D20LF.Brdr.padded(0, 4, 0, 2));

                /**
                 * Shows "Percent Complete" & background color.
                 */
                class PercCompleteArea extends JComponent {

                    private PercCompleteArea() {
                        setLayout(new BorderLayout());
                        add(percentLabel, BorderLayout.CENTER);
                    }

                    protected void paintComponent(Graphics g) {
                        super.paintComponent(g);

                        Dimension dim = getSize();

                        g.setColor(Color.LIGHT_GRAY);
                        // The bar is inset 4 pixels at the top and bottom. For example, a height
                        // of 30 gives a 22-pixel bar starting at y 4.
                        int Y = 4;
                        int height = dim.height - 2 * Y;

                        g.fillRect(0, Y, dim.width, height);

                        g.setColor(progressColor);
                        // The fill covers the progress fraction of the width. For example, a width
                        // of 40 at 0.5 fills 20 pixels.
                        g.fillRect(0, 4, (int) (dim.width * progress), height);

                        /*
                         * Because we are painting literally, and not HTML...
                         * we need to append the % sign.
                         * */
                        String percCompleteStr = percentFormat.format(progress * 100f) + '%';
                        // The percent text is centred with a 1-pixel upward shift and drawn in the
                        // status label's font.
                        JAdvImageFactory.paintLabel(g, dim.width / 2, dim.height / 2 - 1, percCompleteStr, statusLabel.getFont(), Color.BLACK);
                    }

                }
                ;

                PercCompleteArea percCompleteArea = new PercCompleteArea();

                labelPanel.add(percCompleteArea, BorderLayout.WEST);
                labelPanel.add(statusArea, BorderLayout.CENTER);
                labelPanel.add(LAF.Area.Floating.vertical(this.stopButton), BorderLayout.EAST);

                setLayout(new BorderLayout());
                setBorder(D20LF.Brdr.padded(2, 0, 0, 0));
                add(labelPanel, BorderLayout.CENTER);
            }

            public void updateMessage(String message) {
                // SwingSafe.setText is used because this method is also called from the download
                // thread, for example on cancel.
                SwingSafe.setText(this.statusLabel, message);
            }

            public void updateProgress(float percentComplete) {
                // Converts a 0–100 percentage into the fraction the bar paints, for example 42 to
                // 0.42, then requests a repaint.
                float newProgress = percentComplete / 100f;
                this.progress = newProgress;

                percentLabel.repaint();
            }

            public void updateProgress(float percentComplete, String message) {
                updateProgress(percentComplete);
                updateMessage(message);
            }

        }
    }

    /**
     * @throws UserVisibleException if this d20Pro version is insufficient
     */
    public static void verifyVersionIsSufficient(ProductMetaData product) throws UserVisibleException {
        String suffVersion = product.getVersion();

        // A null or empty version means there is no requirement, so the check passes.
        if (null == suffVersion || suffVersion.isEmpty())
            return;

        // Both versions are split on dots and their numeric parts compared from the left, only as
        // far as the shorter one goes. The first larger current part accepts, and the first larger
        // required part throws. Required 3.4 against current 3.3.1 throws at the second part.
        // Required 3.2.5 against 3.3 returns. Required 3.3 against 3.3.9 matches both parts and
        // passes.
        String[] sVersionSets = suffVersion.split("\\.");
        String[] curVersionSets = D20.VERSION.split("\\.");

        try {
            for (int ii = 0; ii < curVersionSets.length && ii < sVersionSets.length; ii++) {
                int iSuffVersionSet = Integer.parseInt(sVersionSets[ii]);
                int iCurVersionSet = Integer.parseInt(curVersionSets[ii]);

                if (iCurVersionSet > iSuffVersionSet)
                    return;

                if (iSuffVersionSet > iCurVersionSet) {
                    String msg = product.getName() + " requires at least version " + suffVersion + ". Please first upgrade your d20Pro and then try again.";
                    throw new UserVisibleException(msg);
                }
            }
        } catch (NumberFormatException nfE) {
            throw new UserVisibleException("Failed to parse product version: " + suffVersion);
        }
    }

    /**
     * The window may close only when the download queue has no rows left.
     */
    boolean allowClosingWindow() {
        return this.detailView.downloadQueueArea.getComponentCount() == 0;
    }
}
