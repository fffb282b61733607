/*
 * Shows a fixed-width floating panel with one row per product download and runs each download on
 * its own background thread. startDownload must be called on the JavaFX thread; it records the
 * product id, adds a row and starts that row's DownloadLogic. The worker asks the catalog service
 * to prepare the download, writes an info file and a thumbnail beside the local file, and skips
 * the transfer when the file's MD5 already matches. It reports the result to the server and
 * finally removes the row on the JavaFX thread. Row state and activeIds are touched only on the
 * JavaFX thread; worker progress reaches the UI through Platform.runLater.
 */
package com.calsatro.d20.dm.dlc.jfx;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.dlc.DownloadedProductInfo;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;

final class DownloadManagerNode extends BorderPane {
    private static final Logger LOG = Logger.getLogger(DownloadManagerNode.class);
    private final MarketplaceNode marketplace;
    private final VBox downloadList;
    /**
     * Ids of products that have a row in the list. The set blocks a second concurrent download of
     * the same product. Ids are added in startDownload and removed in removeFromManager, both on
     * the JavaFX thread, so an unsynchronized HashSet is enough.
     */
    private final Set<Integer> activeIds;

    DownloadManagerNode(MarketplaceNode marketplace) {
        super();
        this.marketplace = marketplace;
        this.downloadList = new VBox();
        this.downloadList.setStyle("-fx-background-color: white");
        this.activeIds = new HashSet();
        Label title = new Label("Download Manager");
        title.setStyle("-fx-font-size: 18");
        BorderPane.setAlignment(title, Pos.CENTER);
        setTop(title);
        setCenter(this.downloadList);
        setStyle(styleFloater() + "-fx-padding: 2 5 7 5;");
        // Preferred, minimum and maximum width are all set to 500, so the panel never resizes
        // horizontally.
        int prefWidth =  500;
        setPrefWidth(prefWidth);
        setMinWidth(prefWidth);
        setMaxWidth(prefWidth);
    }

    /**
     * Builds CSS for a rounded panel from three stacked gradient layers. The radii 8,7,6 and
     * insets 0,1,2 pair with the layers in order, and a drop shadow is added. The method is
     * package-visible and static, so other classes can call it without an instance.
     */
    static String styleFloater() {
        StringBuilder sb = new StringBuilder();
        sb.append("-fx-background-color: linear-gradient(#f2f2f2, #d6d6d6), linear-gradient(#fcfcfc 0%, #d9d9d9 20%, #d6d6d6 100%), linear-gradient(#dddddd 0%, #f6f6f6 50%);");
        sb.append("-fx-background-radius: 8,7,6; -fx-background-insets: 0,1,2;");
        sb.append("-fx-effect: dropshadow( three-pass-box , rgba(0,0,0,0.6) , 5, 0.0 , 0 , 1 );");
        return sb.toString();
    }

    /**
     * Returns false without changes when the product already has a row. Otherwise it returns true
     * after the row is shown and its worker thread is started.
     */
    boolean startDownload(MarketplaceLive live, ProductMetaData productData) {
        // The thread check protects activeIds and the list's children, which are not synchronized.
        JFXUtil.throwIfNotApplicationThread();
        Integer productId = Integer.valueOf(productData.getId());
        if (this.activeIds.contains(productId)) {
            return false;
        }
        this.activeIds.add(productId);
        DownloadInProgressNode dipn = new DownloadInProgressNode(productData);
        this.downloadList.getChildren().add(dipn);
        dipn.go();
        return true;
    }

    /**
     * The count includes rows that have finished but are still in their 3-second pause before
     * removal.
     */
    int countDownloads() {
        return this.downloadList.getChildren().size();
    }

    /**
     * One download row: a progress bar on the left, the name and status in the centre and Cancel
     * on the right. The row also serves as the ProgressListener handed to the smart download, so
     * its update methods can be called from any thread.
     */
    private class DownloadInProgressNode extends BorderPane implements ProgressListener {
        private final ProductMetaData product;
        private final ProgressBar progressBar = new ProgressBar();
        private final Label statusLabel;
        /**
         * Cancellation flag shared between the Cancel button on the JavaFX thread and the worker.
         * The worker checks it with throwIfDead between steps and also passes it into
         * performSmartDownload.
         */
        private final Stoppable stoppable;
        private final Button cancelButton;

        DownloadInProgressNode(ProductMetaData productData) {
            super();
            this.product = productData;
            this.progressBar.setProgress(0.0d);
            this.progressBar.setPrefWidth(40.0d);
            BorderPane.setAlignment(this.progressBar, Pos.CENTER);
            this.stoppable = new Stoppable();
            this.cancelButton = new Button("Cancel");
            this.cancelButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // Cancel only raises the flag; the worker stops when it next checks. Disabling
                    // the button means the signal is sent at most once.
                    DownloadInProgressNode.this.stoppable.signalDeath();
                    DownloadInProgressNode.this.cancelButton.setDisable(true);
                }
            });
            BorderPane.setAlignment(this.cancelButton, Pos.CENTER);
            Label label = new Label(productData.getName());
            label.setAlignment(Pos.CENTER);
            label.setStyle("-fx-font-size: 16");
            this.statusLabel = new Label("Loading...");
            this.statusLabel.setAlignment(Pos.CENTER);
            this.statusLabel.setStyle("-fx-font-size: 12");
            VBox labels = new VBox();
            labels.setAlignment(Pos.CENTER);
            labels.getChildren().addAll(new Node[]{label, this.statusLabel});
            BorderPane.setMargin(labels, new Insets(0.0d, 4.0d, 0.0d, 4.0d));
            setLeft(this.progressBar);
            setCenter(labels);
            setRight(this.cancelButton);
        }

        void go() {
            new Thread(new DownloadLogic(), "DownloadLogic: " + this.product).start();
        }

        /**
         * Called from the worker thread, so the label change is queued onto the JavaFX thread.
         */
        public void updateMessage(final String message) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    DownloadInProgressNode.this.statusLabel.setText(message);
                }
            });
        }

        @Override
        public void updateProgress(final float percentComplete) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // Listeners report 0 to 100, but ProgressBar takes 0 to 1; a report of 45
                    // becomes 0.45.
                    DownloadInProgressNode.this.progressBar.setProgress(percentComplete / 100.0f);
                }
            });
        }

        @Override
        public void updateProgress(float percentComplete, String message) {
            // Progress and message are queued as two separate runLater tasks, in that order.
            updateProgress(percentComplete);
            updateMessage(message);
        }

        private class DownloadLogic implements Runnable {
            private DownloadLogic() {
            }

            @Override
            public void run() {
                try {
                    String resultMessage = null;
                    // The local file location is derived from the product, and its folders are
                    // created before the info file, thumbnail or download is written next to it.
                    final File encryptedFile = ContentMarketplaceWRP.resolveLocalEncryptedFile(DownloadInProgressNode.this.product);
                    FileLibrary.ensurePathExists(encryptedFile);
                    DownloadInProgressNode.this.updateMessage("Preparing...");
                    CatalogServices services = DownloadManagerNode.this.marketplace.peekCatalog();
                    int productId = DownloadInProgressNode.this.product.getId();
                    // The returned download data carries the expected checksum used by
                    // isAlreadyDownloaded and the details performDownload needs.
                    DLCDownloadData downloadData = services.prepareProductForDownload(productId);
                    DownloadInProgressNode.this.stoppable.throwIfDead();
                    // The info file and thumbnail are written before the transfer; their failures
                    // are only logged and do not stop the download.
                    createInfoFile(encryptedFile, DownloadInProgressNode.this.product);
                    DownloadInProgressNode.this.stoppable.throwIfDead();
                    createThumbnail(encryptedFile, DownloadInProgressNode.this.product);
                    // A local file whose MD5 matches skips the transfer, but it still goes through
                    // the success path below.
                    if (!isAlreadyDownloaded(encryptedFile, downloadData)) {
                        performDownload(encryptedFile, downloadData, services);
                        resultMessage = "Successfully downloaded product: " + DownloadInProgressNode.this.product.getName();
                    } else {
                        resultMessage = "Product already local: " + DownloadInProgressNode.this.product.getName();
                    }
                    // Once the file is in place, Cancel is disabled because there is nothing left
                    // to stop.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            DownloadInProgressNode.this.cancelButton.setDisable(true);
                        }
                    });
                    DownloadInProgressNode.this.updateProgress(100.0f, "Download complete.");
                    DownloadManagerNode.this.marketplace.recognizeProductDownloaded(DownloadInProgressNode.this.product);
                    // The server receives the SUCCESS ordinal with a message that says whether the
                    // product was downloaded or already local.
                    services.notifyOnDownloadComplete(productId, CatalogServices.DLCDownloadResult.SUCCESS.ordinal(), resultMessage);
                    DownloadManagerNode.LOG.info("Encrypted Product: " + productId + " downloaded to: " + encryptedFile.getAbsolutePath());
                    DownloadManagerNode.this.marketplace.showDownloadHint();
                    // The pause runs on the worker thread, keeping the finished row visible for 3
                    // seconds without blocking the UI.
                    SwingLibrary.providePause(3000);
                } catch (Stoppable.DeathSignaledException e) {
                    DownloadManagerNode.LOG.info("User canceled download");
                    DownloadInProgressNode.this.updateProgress(0.0f, "Download canceled.");
                    SwingLibrary.providePause(3000);
                } catch (Exception e2) {
                    D20LF.Dlg.showError(DownloadManagerNode.this.marketplace.peekWRP(), "Failed to download.", e2);
                }
                // Runs after success, cancellation or any caught Exception, so the id and row are
                // always released in those cases.
                removeFromManager();
            }

            /**
             * Queued onto the JavaFX thread. It frees the product id so the product can be
             * downloaded again, removes this row, and hides the whole manager when the last row
             * leaves.
             */
            private void removeFromManager() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        DownloadManagerNode.this.activeIds.remove(Integer.valueOf(DownloadInProgressNode.this.product.getId()));
                        ObservableList<Node> rows = DownloadManagerNode.this.downloadList.getChildren();
                        rows.remove(DownloadInProgressNode.this);
                        if (rows.isEmpty()) {
                            DownloadManagerNode.this.marketplace.hideDownloadManager();
                        }
                    }
                });
            }

            /**
             * After the smart download, the local file must exist and be non-empty. An empty file
             * causes its parent folder tree to be deleted, with delete failures only logged, and
             * the download to fail. Any exception here notifies the server with FAILURE and the
             * stack trace before the original exception is rethrown. A failure to notify is logged
             * and does not replace the original exception.
             */
            private void performDownload(File encryptedFile, DLCDownloadData downloadData, CatalogServices services) throws Exception {
                try {
                    ContentMarketplaceWRP.performSmartDownload(downloadData, encryptedFile, DownloadInProgressNode.this, DownloadInProgressNode.this.stoppable, services);
                    if (!encryptedFile.isFile()) {
                        throw new UserVisibleException("The local file does not exist.");
                    }
                    if (encryptedFile.length() == 0) {
                        File authorFolder = encryptedFile.getParentFile();
                        DownloadManagerNode.LOG.warn("Removing local Product folder: " + authorFolder.getAbsolutePath());
                        try {
                            FileLibrary.deleteEntireTreeOrThrow(authorFolder);
                        } catch (Exception ioe) {
                            DownloadManagerNode.LOG.warn("Failed to delete local Product folder.", ioe);
                        }
                        throw new UserVisibleException(D20LF.Dlg.appendContactSupport("The downloaded Product is empty"));
                    }
                } catch (Exception e) {
                    try {
                        services.notifyOnDownloadComplete(DownloadInProgressNode.this.product.getId(), CatalogServices.DLCDownloadResult.FAILURE.ordinal(), "Product download failed: " + DownloadInProgressNode.this.product.getName() + ", error: " + ObjectLibrary.captureStackTrace(e));
                    } catch (Exception ee) {
                        DownloadManagerNode.LOG.warn("Failed to notify server of DLC download failure.", ee);
                    }
                    throw e;
                }
            }

            /**
             * Writes the product image as a PNG to the thumbnail path derived from the given file.
             * Errors are logged and swallowed so the download continues without a thumbnail.
             */
            private void createThumbnail(File decryptedFile, ProductMetaData downloadedProduct) {
                try {
                    File thumbnailFile = MarketplaceContentLibrary.defineThumbnailFile(decryptedFile);
                    D20ImageUtil.writeToFile(thumbnailFile, ContentMarketplaceWRP.obtainImage(downloadedProduct, DownloadManagerNode.this.marketplace.peekWRP()), DownloadManagerNode.this.marketplace.peekWRP(), D20ImageUtil.Format.PNG);
                } catch (Exception e) {
                    DownloadManagerNode.LOG.error("Failed to create thumbnail file", e);
                }
            }

            /**
             * Serializes the product's metadata to XML at the info-file path derived from the
             * given file. Errors are logged and swallowed.
             */
            private void createInfoFile(File decryptedFile, ProductMetaData downloadedProduct) {
                try {
                    File downloadedXML = MarketplaceContentLibrary.defineInfoFile(decryptedFile);
                    XML.toXML(new DownloadedProductInfo(downloadedProduct), downloadedXML);
                } catch (Exception e) {
                    DownloadManagerNode.LOG.error("Failed to create info file", e);
                }
            }

            /**
             * Returns true only when the file exists and its MD5 matches the download data. A
             * missing file or an MD5 read error gives false, which forces a fresh download.
             */
            private boolean isAlreadyDownloaded(File file, DLCDownloadData data) {
                boolean b = false;
                if (file.isFile()) {
                    try {
                        String actualMD5 = FileLibrary.md5File(file);
                        if (data.matchesMD5(actualMD5)) {
                            b = true;
                        }
                    } catch (IOException ioe) {
                        DownloadManagerNode.LOG.error("Failed to determine md5 of: " + file.getAbsolutePath());
                        return false;
                    }
                }
                return b;
            }
        }
    }
}
