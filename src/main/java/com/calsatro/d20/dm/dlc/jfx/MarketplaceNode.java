/*
 * A JavaFX pane that lays a logon overlay over an embedded web store page, with a gold-balance bar
 * floating above the page. A logon runs on its own thread, caches the owned product IDs and the
 * published products, and then removes the overlay. After each successful page load, the node's
 * public methods are exposed to the page's script as window.javaFxInterop. Buy and download
 * requests from the page are turned into products on the Swing thread and confirmed with Swing
 * dialogs; purchases then run on worker threads, and downloads go to DownloadManagerNode on the
 * JavaFX thread. The fields live, ownedProductIds and publishedProducts are written by the logon
 * thread and read from the UI threads, while goldBalance and downloadAutomatically are atomics
 * shared by all of them.
 */
package com.calsatro.d20.dm.dlc.jfx;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.MessageWithCheckboxWRPFactory;
import com.calsatro.d20.common.live.GoldPurchasedListener;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.LivePanel_Welcome;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.common.live.market.MarketSlaveView;
import com.calsatro.d20.common.live.market.PurchaseGoldWRP;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.GoldServices;
import com.calsatro.d20server.communications.messages.GoldPurchaseUpdate;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.calsatro.transport2.client.ConnectionListener;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Dimension;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;

public final class MarketplaceNode extends StackPane implements GoldPurchasedListener {
    /**
     * System property that replaces the default store address; marketplaceUrl always appends its
     * own query string to whichever value is used.
     */
    private static final String MARKETPLACE_URL_PROPERTY = "MarketplaceURL";
    private static final Logger LOG = Logger.getLogger(MarketplaceNode.class);

    private final DM dm;
    private final MarketplaceWebWRP webWrp;

    private WebView webView;
    private WebEngine webEngine;
    private PasswordField passwordField;
    private Label statusLabel;

    private Node logonNode;
    private MarketplaceLive live;
    private List<Integer> ownedProductIds;
    private Map<Integer, ProductMetaData> publishedProducts;
    private Label goldLabel;
    private Button addGoldButton;

    /**
     * Holds the gold purchase dialog only while AddGoldLogic is showing it, so that
     * Connector.sessionInvalidated can dispose of it; it is set and cleared on the Swing thread.
     */
    private JDialog goldDialog = null;

    private final FloaterRegion floaterRegion;
    /**
     * Last balance fetched by updateGoldBalance; buyProduct compares prices against it on the
     * Swing thread while worker threads write it, hence the atomic.
     */
    private final AtomicInteger goldBalance;
    /**
     * Starts true; the purchase confirmation checkbox writes it and PurchaseProductLogic reads it
     * to decide whether to start a download after buying.
     */
    private final AtomicBoolean downloadAutomatically;
    private final DownloadManagerNode downloadManagerNode;

    /**
     * True only from a SUCCEEDED load state until the next state change; it guards executeScript
     * so that the page function is not called while a page is still loading.
     */
    private boolean pageLoaded = false;

    /**
     * The property value is used as a base with "?inApp=1" appended, so it should not already
     * carry a query string of its own.
     */
    private static String marketplaceUrl() {
        return System.getProperty(MARKETPLACE_URL_PROPERTY, "http://store.example/MarketplaceWeb/") + "?inApp=1";
    }

    /**
     * Must run on the JavaFX thread because it builds a WebView. The logon node is built first so
     * that passwordField and statusLabel exist, and it is added after floaterRegion so the
     * StackPane draws it on top. The page load started in createWebRegion reports back through a
     * listener on this same thread, so the empty collections below are in place before any
     * callback reads them.
     */
    MarketplaceNode(DM dm, MarketplaceWebWRP wrp) {
        this.dm = dm;
        this.webWrp = wrp;

        this.logonNode = buildLogonNode();

        // The gold bar takes the top slot of the floater region; downloadProduct later puts the
        // download manager into the bottom slot.
        this.floaterRegion = new FloaterRegion(createWebRegion(), 5);
        this.floaterRegion.pokeTop(buildGoldBar());

        getChildren().addAll(this.floaterRegion, this.logonNode);

        live = null;
        ownedProductIds = Collections.emptyList();
        publishedProducts = Collections.emptyMap();

        this.downloadManagerNode = new DownloadManagerNode(this);
        goldBalance = new AtomicInteger(0);
        downloadAutomatically = new AtomicBoolean(true);
    }

    private Node createWebRegion() {
        webView = new WebView();

        webView.setContextMenuEnabled(false);

        // Fresh in-memory cookie store for this run
        CookieHandler.setDefault(new CookieManager());

        // The setDefault call above replaces the handler for the whole JVM, not just this web
        // view.
        webEngine = webView.getEngine();

        // Fires on every load state change. On SUCCEEDED the bridge is installed again, because
        // each newly loaded page has a fresh window object that would otherwise lack
        // javaFxInterop; the owned-state is refreshed and the session kept alive. Any other state
        // clears pageLoaded.
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            public void changed(ObservableValue<? extends Worker.State> value, Worker.State oldState, Worker.State newState) {
                LOG.debug("stage.stateProperty() changed() " + oldState.toString() + " -> " + newState.toString() + "");

                if (newState == Worker.State.SUCCEEDED) {
                    // Insert JavaFX->JavaScript bridge
                    JSObject jsobj = (JSObject) webEngine.executeScript("window");
                    // Page script can now call this node's public methods, such as
                    // userOwnsProduct, buyProduct or downloadProduct, through
                    // window.javaFxInterop.
                    jsobj.setMember("javaFxInterop", MarketplaceNode.this);

                    pageLoaded = true;
                    updateWhetherUserOwnsTheProduct();
                    if (null != MarketplaceNode.this.live) {
                        MarketplaceNode.this.live.keepAlive();
                    }
                } else {
                    pageLoaded = false;
                }
            }
        });

        String url = marketplaceUrl();
        LOG.debug("Marketplace URL: " + url);
        webEngine.load(url);
        // The page stays disabled and dimmed until onLogonSucceeded re-enables it.
        setWebViewBusy(true);
        return this.webView;
    }

    /**
     * When not logged in, the thrown exception carries an exception as its cause, so callers that
     * read getCause() get a non-null value.
     */
    CatalogServices peekCatalog() throws LiveConnectionException {
        if (null != this.live)
            return this.live.peekCatalog();
        else
            throw new LiveConnectionException("Not connected", new NullPointerException());
    }

    GoldServices peekGold() throws LiveConnectionException {
        if (null != this.live)
            return this.live.peekGold();
        else
            throw new LiveConnectionException("Not connected", new NullPointerException());
    }

    /**
     * May be called from any thread; the page refresh is posted to the JavaFX thread because
     * executeScript has to run there.
     */
    void recognizeProductDownloaded(ProductMetaData downloaded) {
        if (null != this.live) {
            this.live.recognizeProductDownloaded(downloaded);
        } else
            LOG.error("Not connected to Live for download recognition");

        Platform.runLater(new Runnable() {
            public void run() {
                updateWhetherUserOwnsTheProduct();
            }
        });
    }

    /**
     * Busy fades opacity from 1 to 0.5 over 750 ms, and not busy fades from 0.5 to 1. The start
     * value is fixed rather than taken from the current opacity, so repeated calls replay the same
     * fade. Must run on the JavaFX thread.
     */
    private void setWebViewBusy(boolean disable) {
        webView.setDisable(disable);

        FadeTransition fadeTransition = new FadeTransition(Duration.millis(750), webView);
        fadeTransition.setFromValue(disable ? 1 : 0.5);
        fadeTransition.setToValue(disable ? 0.5 : 1);
        fadeTransition.play();
    }

    private Label createWhiteLabel(String text) {
        Label generic = new Label(text);
        generic.setStyle("-fx-text-fill: white");
        return generic;
    }

    /**
     * Each attempt creates a new MarketplaceLive on a new thread. The catalog caches are filled
     * before live is assigned, so once live is non-null the cached lists belong to that session.
     * On any failure the message goes to the status label and the password field is re-enabled.
     */
    private void logon(final String password) {
        new Thread(new Runnable() {
            public void run() {
                final MarketplaceLive newLive = new MarketplaceLive(MarketplaceNode.this.dm, new Connector());
                try {
                    newLive.logon(MarketplaceNode.this.dm.peekLicenseHolder(), password, new ProgressToLabel());
                    CatalogServices catalog = newLive.peekCatalog();
                    MarketplaceNode.this.ownedProductIds = catalog.getOwnedProductIDs();
                    MarketplaceNode.this.publishedProducts = catalog.getAllPublishedProducts();
                    newLive.addGoldPurchaseListener(MarketplaceNode.this);
                    // Published to DM only after the catalog loaded and the gold listener was
                    // registered.
                    MarketplaceNode.this.live = newLive;
                    DM.pokeLive(MarketplaceNode.this.live);
                    MarketplaceNode.this.onLogonSucceeded();
                } catch (UserVisibleException exu) {
                    LOG.info("Failed to logon", exu);
                    MarketplaceNode.this.showLogonError(LAF.getRootCause(exu).getMessage());
                } catch (LiveConnectionException xLive) {
                    LOG.info("Failed to logon", xLive);
                    MarketplaceNode.this.showLogonError(xLive.getCause().getMessage());
                } catch (Exception ex) {
                    LOG.info("Failed to logon", ex);
                    MarketplaceNode.this.showLogonError(ex.getMessage());
                }
            }
        }, "Marketplace Logon").start();
    }

    /**
     * Exceptions without a message show "Unexpected error" instead of an empty label.
     */
    private void showLogonError(final String errorMsg) {
        Platform.runLater(new Runnable() {
            public void run() {
                MarketplaceNode.this.statusLabel.setText(null != errorMsg ? errorMsg : "Unexpected error");
                MarketplaceNode.this.passwordField.setDisable(false);
                MarketplaceNode.this.passwordField.requestFocus();
            }
        });
    }

    /**
     * Runs on the logon thread, so the gold balance is fetched there before the UI switch is
     * posted. The overlay is removed only if it is still present, so a second call leaves the
     * children unchanged.
     */
    private void onLogonSucceeded() {
        updateGoldBalance();

        Platform.runLater(new Runnable() {
            public void run() {
                if (null != MarketplaceNode.this.logonNode) {
                    MarketplaceNode.this.getChildren().remove(logonNode);
                    MarketplaceNode.this.logonNode = null;
                }
                setWebViewBusy(false);
                MarketplaceNode.this.webView.requestFocus();
            }
        });
    }

    /**
     * Makes a service call, so callers run it on worker or listener threads. If not connected it
     * only logs, and both the label and goldBalance keep their previous values (initially "----"
     * and 0).
     */
    private void updateGoldBalance() {
        JFXUtil.throwIfApplicationThread();

        try {
            final int gold = peekGold().getGoldBalance();
            goldBalance.set(gold);

            Platform.runLater(new Runnable() {
                public void run() {
                    goldLabel.setText(Integer.toString(gold));
                }
            });
        } catch (LiveConnectionException xLive) {
            LOG.error("Failed to update gold balance", xLive);
        }
    }

    /**
     * Also called by Connector after a session timeout. Each call replaces passwordField and
     * statusLabel, so those fields always point at the controls of the overlay currently shown.
     * The field is prefilled from the welcome panel, and Enter and the OK button share one
     * handler.
     */
    private Node buildLogonNode() {
        passwordField = new PasswordField();
        passwordField.setText(LivePanel_Welcome.peekPassword());

        EventHandler<ActionEvent> logonCommand = new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // Disabling the field stops a second submit from starting a parallel logon thread;
                // showLogonError re-enables it.
                passwordField.setDisable(true);
                MarketplaceNode.this.statusLabel.setText("Logging in...");
                MarketplaceNode.this.logon(passwordField.getText());
            }
        };

        passwordField.setOnAction(logonCommand);

        statusLabel = createWhiteLabel("");

        Button logon = new Button("OK");
        logon.setStyle("-fx-font-size: 12");
        logon.setOnAction(logonCommand);
        logon.setAlignment(Pos.TOP_CENTER);

        HBox controlBar = new HBox(4);
        controlBar.getChildren().addAll(createWhiteLabel("Password"), passwordField, logon);
        controlBar.setAlignment(Pos.CENTER);

        VBox vb = new VBox(8);
        vb.getChildren().addAll(createWhiteLabel("Please log on to the d20Pro Marketplace"), controlBar, statusLabel);
        vb.setAlignment(Pos.CENTER);
        vb.setStyle("-fx-font-size: 18; -fx-background-color: rgba(0,0,0,.5); -fx-border-color: gray");

        // Focus is requested only once the overlay first gets a size, rather than while it is
        // still being built.
        JFXUtil.setOnFirstSized(vb, new Runnable() {
            public void run() {
                passwordField.requestFocus();
            }
        });

        return vb;
    }

    /**
     * Does nothing before a logon. The live field itself is not cleared; only DM's shared
     * reference is.
     */
    public void shutdown() {
        if (null != this.live) {
            this.live.disconnect();
            DM.pokeLive(null);
        }
    }

    private Node buildGoldBar() {
        goldLabel = new Label("----");
        // If the icon cannot be loaded, the failure is logged and the label shows text only.
        try {
            Image image = new Image(MarketLAF.pngURL("d20pro-coin-shadow-20x20").toExternalForm());
            goldLabel.setGraphic(new ImageView(image));
        } catch (Exception xImage) {
            LOG.warn("Failed to load gold icon", xImage);
        }

        addGoldButton = new Button("Add Gold");
        // The page is dimmed and the button disabled before the worker starts;
        // AddGoldLogic.restoreAddGoldButton undoes both on the success path and the error path.
        addGoldButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                setWebViewBusy(true);
                addGoldButton.setDisable(true);
                new Thread(new AddGoldLogic(), "AddGold").start();
            }
        });

        goldLabel.setStyle("-fx-font-size: 18");

        HBox controlBar = new HBox(8);
        controlBar.getChildren().addAll(this.goldLabel, this.addGoldButton);
        controlBar.setAlignment(Pos.CENTER);
        controlBar.setStyle(DownloadManagerNode.styleFloater() + "-fx-padding: 5 5 2 5;");

        return controlBar;
    }

    /**
     * Listener registered during logon. It refreshes the balance on the calling thread, then shows
     * the notice on the Swing thread because the dialogs are Swing.
     */
    public void handleNewGoldPurchased(final GoldPurchaseUpdate goldUpdate) {
        LOG.info("Gold Update: " + goldUpdate);
        updateGoldBalance();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                D20LF.Dlg.showInfo(MarketplaceNode.this.webWrp,
                        "You purchase of " + goldUpdate.getNumPurchased() + " Gold is now available.");
            }
        });
    }

    /*
     * Methods to interact with the JS layer.
     */
    public void updateWhetherUserOwnsTheProduct() {
        // Without the pageLoaded check, the script could run against a page that has not yet
        // defined the function.
        if (pageLoaded)
            webEngine.executeScript("UpdateWhetherUserOwnsTheProduct()");
    }

    /**
     * Called from page script with a string ID: "42" becomes 42 and is looked up in the cached
     * owned list, while a non-numeric or null ID logs and returns false.
     */
    public boolean userOwnsProduct(String productId) {
        try {
            return ownedProductIds.contains(Integer.valueOf(productId));
        } catch (Exception xParse) {
            LOG.error("Failed to parse productId: " + productId);
            return false;
        }
    }

    /**
     * True only for a published product whose encrypted local file exists, that is, downloaded
     * content. Unknown IDs and IDs that fail to parse give false.
     */
    public boolean shouldShowImportButton(String productId) {
        try {
            ProductMetaData product = publishedProducts.get(Integer.valueOf(productId));
            if (null == product)
                return false;

            return ContentMarketplaceWRP.resolveLocalEncryptedFile(product).isFile();
        } catch (Exception xParse) {
            LOG.error("Failed to parse productId: " + productId);
            return false;
        }
    }

    /**
     * Brings the DM frame to the front before starting the import; unknown or unparsable IDs are
     * only logged.
     */
    public void importProduct(String productId) {
        LOG.info("Importing product: " + productId);
        try {
            ProductMetaData product = publishedProducts.get(Integer.valueOf(productId));
            if (null != product) {
                this.dm.accessFrame().toFront();
                this.dm.accessMyContent().startImport(product);
            } else {
                LOG.error("Product not found for: " + productId);
            }
        } catch (Exception xParse) {
            LOG.error("Failed to parse productId: " + productId);
        }
    }

    /**
     * Called from page script, then moves to the Swing thread for the version check and dialogs.
     * With a balance of 30 and a price of 50, goldRemaining is -20, so the user is told they need
     * 20 more, and agreeing fires Add Gold on the JavaFX thread. Otherwise a purchase confirmed in
     * the dialog runs on a new thread, off the Swing thread.
     */
    public void buyProduct(final String productId) {
        SwingSafe.runLater(new ProductRunnable(productId) {
            @Override
            protected void handleProduct(ProductMetaData product) {
                try {
                    MarketSlaveView.verifyVersionIsSufficient(product);
                } catch (UserVisibleException xUV) {
                    D20LF.Dlg.showError(MarketplaceNode.this.webWrp, xUV);
                    return;
                }

                int goldRemaining = MarketplaceNode.this.goldBalance.get() - product.getPrice();
                if (goldRemaining < 0) {
                    if (D20LF.Dlg.showConfirmation(webWrp,
                            "You need " + (-goldRemaining) + " more Gold to purchase this Product. Do you want to purchase Gold?")) {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                addGoldButton.fire();
                            }
                        });
                    }
                } else {
                    MGOKCancelReadyPanel dlgConfirmPurchase =
                            MessageWithCheckboxWRPFactory.buildOKCancel(new CheckboxControl(product));

                    // Modal, as CheckboxControl.isModal says, so isCancelled is read after the
                    // user has answered.
                    dlgConfirmPurchase.showDialog(webWrp);

                    if (dlgConfirmPurchase.isCancelled()) {
                        LOG.info("Purchase canceled");
                    } else {
                        new Thread(new PurchaseProductLogic(product)).start();
                    }
                }
            }
        });
    }

    /**
     * Called both from page script and from PurchaseProductLogic's worker thread. The confirmation
     * runs on Swing, then the start runs on the JavaFX thread, where a new download is refused
     * once countDownloads exceeds 3. startDownload returning false means that product is already
     * downloading.
     */
    public void downloadProduct(final String productId) {
        SwingSafe.runLater(new ProductRunnable(productId) {
            @Override
            protected void handleProduct(final ProductMetaData product) {
                if (!ContentMarketplaceWRP.confirmDownload(MarketplaceNode.this.webWrp, product))
                    return;

                Platform.runLater(new Runnable() {
                    public void run() {
                        if (downloadManagerNode.countDownloads() > 3) {
                            showInfoMessage("Please do not download more than 3 products simultaneously.");
                        } else {
                            // The manager is placed in the bottom slot before the download starts,
                            // so its progress is visible; hideDownloadManager clears the slot.
                            floaterRegion.pokeBottom(downloadManagerNode);
                            if (downloadManagerNode.startDownload(live, product)) {
                                // newly downloading
                                getChildren().add(new DownloadAnimationRegion(MarketplaceNode.this));
                            } else {
                                // already downloading
                                showInfoMessage("A download for this Product is already in progress.");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Called from the JavaFX thread but shows a Swing dialog, hence the hop to the event dispatch
     * thread.
     */
    private void showInfoMessage(final String msg) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                D20LF.Dlg.showInfo(webWrp, msg);
            }
        });
    }

    /**
     * Callable from any thread; it removes the manager only from the slot, not the node itself.
     */
    void hideDownloadManager() {
        Platform.runLater(new Runnable() {
            public void run() {
                // remove the download manager from the scene graph
                floaterRegion.pokeBottom(null);
            }
        });
    }

    MarketplaceWebWRP peekWRP() {
        return this.webWrp;
    }

    /**
     * Does nothing when not logged in.
     */
    void showDownloadHint() {
        if (this.live != null) {
            this.live.triggerHint("marketplace_successful_download", this.webWrp);
        }
    }

    /**
     * Runs on its own thread. After a successful purchase the ID is added to the cached owned
     * list, so userOwnsProduct changes without a catalog reload; the page is refreshed and a
     * download is optionally started. The balance is refreshed whether the purchase succeeded or
     * failed.
     */
    private class PurchaseProductLogic extends SafeRunnable {
        private final ProductMetaData product;

        PurchaseProductLogic(ProductMetaData product) {
            super(PurchaseProductLogic.class.getName() + product);
            this.product = product;
        }

        @Override
        protected void safeRun() {
            try {
                int productId = this.product.getId();
                MarketplaceNode.this.peekCatalog().purchaseProduct(productId);
                MarketplaceNode.this.ownedProductIds.add(productId);
                Platform.runLater(new Runnable() {
                    public void run() {
                        updateWhetherUserOwnsTheProduct();
                    }
                });

                if (downloadAutomatically.get())
                    downloadProduct(Integer.toString(productId));
            } catch (Exception xPurchase) {
                String errMsg = "There was an issue with your purchase";
                LOG.error(errMsg, xPurchase);
                D20LF.Dlg.showErrorContactSupport(MarketplaceNode.this.webWrp, errMsg);
            }
            updateGoldBalance();
        }
    }

    /**
     * Shared entry point for page requests. An ID that fails to parse shows an error, and an ID
     * missing from publishedProducts (every ID before logon, when the map is empty) asks the user
     * to contact support. safeRun is final so that subclasses only ever receive a found product.
     */
    private abstract class ProductRunnable extends SafeRunnable {
        private final String productId;

        ProductRunnable(String productId) {
            super(ProductRunnable.class.getName() + productId);
            this.productId = productId;
        }

        @Override
        protected final void safeRun() {
            Integer id;
            try {
                id = Integer.valueOf(this.productId);
            } catch (Exception xParse) {
                D20LF.Dlg.showError(MarketplaceNode.this.webWrp,
                        "Unrecognized productId: " + this.productId);
                return;
            }

            ProductMetaData product = MarketplaceNode.this.publishedProducts.get(id);
            if (null != product) {
                handleProduct(product);
            } else {
                D20LF.Dlg.showError(MarketplaceNode.this.webWrp,
                        "This Product is not available on the Marketplace. Please contact Support.");
            }
        }

        protected abstract void handleProduct(ProductMetaData product);
    }

    /**
     * Fetches the purchase options on the worker thread, then builds and shows the dialog on
     * Swing. goldDialog holds the dialog only while setVisible runs. Afterwards the balance
     * refresh goes to another thread because it makes a service call, and the button is restored.
     */
    private class AddGoldLogic implements Runnable {
        public void run() {
            try {
                final GoldServices gs = MarketplaceNode.this.peekGold();
                final List options = gs.getGoldPurchases();

                SwingSafe.runLater(new SafeRunnable("AddGoldWRPLaunch") {
                    @Override
                    protected void safeRun() {
                        MarketplaceNode.this.goldDialog = new PurchaseGoldWRP(gs, options).buildDialog(MarketplaceNode.this.webWrp);
                        MarketplaceNode.this.goldDialog.setVisible(true);
                        MarketplaceNode.this.goldDialog = null;

                        // Refresh the balance on a separate worker thread
                        new Thread(new SafeRunnable("updateGoldAfterPurchase") {
                            @Override
                            protected void safeRun() {
                                MarketplaceNode.this.updateGoldBalance();
                            }
                        }).start();

                        restoreAddGoldButton();
                    }
                });
            } catch (Exception e) {
                // Any failure, including not being connected, shows the error and restores the
                // button so the user can retry.
                D20LF.Dlg.showError(webWrp, "Failed to get Gold purchase options.", e);
                restoreAddGoldButton();
            }
        }

        private void restoreAddGoldButton() {
            Platform.runLater(new Runnable() {
                public void run() {
                    setWebViewBusy(false);
                    addGoldButton.setDisable(false);
                }
            });
        }
    }

    /**
     * Passed to each new MarketplaceLive. When the session is invalidated, the live field is not
     * cleared, so calls keep reaching the old session until the next logon replaces it.
     */
    private class Connector implements ConnectionListener {
        public void sessionInvalidated() {
            LOG.info("Session invalidated");

            Platform.runLater(new Runnable() {
                public void run() {
                    // Only one overlay at a time: a second invalidation while the overlay is still
                    // showing only logs.
                    if (null == MarketplaceNode.this.logonNode) {
                        MarketplaceNode.this.logonNode = buildLogonNode();
                        MarketplaceNode.this.statusLabel.setText("Your session timed out.");
                        MarketplaceNode.this.getChildren().add(MarketplaceNode.this.logonNode);
                        MarketplaceNode.this.setWebViewBusy(true);

                        SwingSafe.runLater(new SafeRunnable("DisposeGoldWRP") {
                            @Override
                            protected void safeRun() {
                                if (null != goldDialog) {
                                    goldDialog.dispose();
                                    goldDialog = null;
                                }
                            }
                        });
                    } else
                        LOG.warn("logonNode not null");
                }
            });
        }

        public void updateConnectionStatus(boolean connected) {
            LOG.info("Connected: " + connected);
        }
    }

    /**
     * A percentage of -1 means "message only". updateProgress(40, "Connecting") shows "Connecting
     * 40.0%", updateMessage("x") shows "x", and updateProgress(40) shows " 40.0%" with a leading
     * space.
     */
    private class ProgressToLabel implements ProgressListener {
        public void updateMessage(final String message) {
            updateProgress(-1, message);
        }

        public void updateProgress(float percentComplete) {
            updateProgress(percentComplete, null);
        }

        public void updateProgress(final float percentComplete, final String message) {
            Platform.runLater(new Runnable() {
                public void run() {
                    String text = (null != message) ? message : "";
                    if (percentComplete != -1)
                        text += " " + percentComplete + '%';

                    MarketplaceNode.this.statusLabel.setText(text);
                }
            });
        }
    }

    /**
     * The dialog checkbox takes its initial state from downloadAutomatically and writes changes
     * back, so the choice carries over to later purchases in this node.
     */
    private class CheckboxControl implements MessageWithCheckboxWRPFactory.Control {
        private final ProductMetaData product;

        CheckboxControl(ProductMetaData product) {
            this.product = product;
        }

        public String getTitle() {
            return "Confirm Purchase";
        }

        public String getMessage() {
            return "Purchase '" + this.product.getName() + "' for " + this.product.getPrice() + " gold?";
        }

        public Dimension getMessageSize() {
            return MessageWithCheckboxWRPFactory.getDefaultMessageSize();
        }

        public String getCheckboxText() {
            return "Begin download automatically";
        }

        public boolean isCheckboxSelected() {
            return downloadAutomatically.get();
        }

        public void recognizeSelected(boolean isSelected) {
            downloadAutomatically.set(isSelected);
        }

        public boolean isModal() {
            return true;
        }
    }
}
