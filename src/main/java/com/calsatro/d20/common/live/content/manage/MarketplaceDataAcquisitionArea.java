/*
 * A panel with one "Acquire" button that runs a background job over the update area's blocker. The
 * job downloads the product data and three config files, builds a `MarketplaceModel` from them,
 * and hands the files and model to the update area's `unlock` on the Swing event thread. A
 * `UserVisibleException` is shown as an error dialog over the blocker, and a cancellation is only
 * logged.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.dm.product.ProductPublisherFTPUtil;
import com.calsatro.d20.dm.product.ProductPublisherWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.MinPause;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class MarketplaceDataAcquisitionArea extends JComponent {

    private static final Logger LOG = Logger.getLogger(MarketplaceDataAcquisitionArea.class);

    private final UpdateMarketplaceArea _updateArea;

    MarketplaceDataAcquisitionArea(UpdateMarketplaceArea updateArea) {
        _updateArea = updateArea;

        setLayout(new BorderLayout());
        setBorder(D20LF.Brdr.padded(10));

        // Each press creates a new job; the job's constructor starts its own thread, so creating
        // it is enough.
        AbstractAction acquire = new AbstractAction("Acquire") {
            public void actionPerformed(ActionEvent e) {
                new AcquireMarketplaceLogic();
            }
        };

        add(LAF.Button.alternate(acquire), BorderLayout.NORTH);
    }

    private class AcquireMarketplaceLogic extends BlockerControl {

        AcquireMarketplaceLogic() {
            super(AcquireMarketplaceLogic.class, "Downloading data...", _updateArea._blocker);

            // allow the thread to run almost immediately
            setBlockDelay(0);

            startThread();
        }

        @Override
        protected void work() {
            try {
                final File productData = downloadProductData();
                Map<String, File> files = downloadConfigFiles();
                File catData = ProductPublisherFTPUtil.createTempFile("MarketplaceConfig");
                final MarketplaceModel marketModel = new MarketplaceModel();
                // Categories are derived from the same product data file and written to the
                // `catData` temp file, so product data must be downloaded before this step.
                marketModel.loadProducts(productData);
                marketModel.loadCategories(productData, catData);
                // These keys must match the names added in `downloadConfigFiles`; a name missing
                // from the map would yield null here.
                marketModel.loadConfig(files.get("MarketplaceConfig.xml"));
                marketModel.loadCategoryHeaders(files.get("MarketplaceCategoryHeaders.xml"));
                marketModel.loadTags(files.get("MarketplaceTags.xml"));

                final AcquisitionBundle bundle = new AcquisitionBundle(productData, catData, marketModel);
                // The `unlock` call is posted to the event thread because it updates Swing
                // components from this worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _updateArea.unlock(bundle);
                    }
                });
            } catch (UserVisibleException uve) {
                D20LF.Dlg.showError(_updateArea._blocker, uve);
            } catch (UserCancelledException uce) {
                // A cancellation can only come from the FTP user or password prompts, because
                // every exception from the download itself is wrapped as a `UserVisibleException`.
                LOG.info("Canceled acquisition");
            }
        }

        private File downloadProductData() throws UserVisibleException {
            String dataAddress;
            // With no overridden host, the text of a fixed regenerate command file is itself used
            // as the data address; with an override, the address is built from that host on port
            // 8033.
            String override = LiveFrameWRP.peekOverriddenHostOrNull();
            if (null == override) {
                dataAddress = ProductPublisherWRP.downloadFile("Regenerate Command", "http://www.vendor.example/MarketplaceWeb/regenerate.txt");
            } else {
                dataAddress = "http://" + override + ":8033/dlcCatalog/viewAll";
            }
            LOG.debug("Obtained command: " + dataAddress);

            // The blocker message changes before the slow data download so the user sees the
            // current step.
            _updateArea._blocker.updateMessage("Generating data...");
            MinPause halt = MinPause.quicker();
            String productXML;
            try {
                productXML = ProductPublisherWRP.downloadFile("Marketplace Data", dataAddress);
            } catch (UserVisibleException uve) {
                throw new UserVisibleException("Failed to download data", uve);
            }
            halt.conclude();

            File productData = ProductPublisherFTPUtil.createTempFile("MarketplaceData");
            try {
                // The bytes are written in the encoding the XML declares, or UTF-8 if none is declared.
                FileLibrary.writeDataToFile(productXML.getBytes(declaredEncoding(productXML)), productData);
            } catch (Exception e) {
                throw new UserVisibleException("Failed to write XML to file", e);
            }
            LOG.debug("Downloaded product data to: " + productData.getAbsolutePath());
            return productData;
        }

        /**
         * Matches only at the very start of the text: an optional byte-order mark, optional
         * whitespace, then an XML declaration's `encoding` value in single or double quotes. For
         * example, `<?xml version="1.0" encoding="ISO-8859-1"?>` yields "ISO-8859-1", and text
         * with no declaration yields "UTF-8". An encoding name that `getBytes` rejects surfaces as
         * "Failed to write XML to file".
         */
        private String declaredEncoding(String xml) {
            Matcher m = Pattern.compile("^\\uFEFF?\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']").matcher(xml);
            return m.find() ? m.group(1) : "UTF-8";
        }

        private Map<String, File> downloadConfigFiles() throws UserVisibleException, UserCancelledException {
            String username = UpdateMarketplaceArea.provideFTPUser();
            // The password prompt is parented to this panel.
            String password = UpdateMarketplaceArea.provideFTPPass(MarketplaceDataAcquisitionArea.this);
            List<String> files = new LinkedList<String>();
            files.add("MarketplaceConfig.xml");
            files.add("MarketplaceCategoryHeaders.xml");
            files.add("MarketplaceTags.xml");

            try {
                return ProductPublisherFTPUtil.download(username, password, "Data", files, _updateArea._blocker, new Stoppable());
            } catch (Exception e) {
                // On any download failure, `clearFTPPass` is called before the error is wrapped
                // and rethrown.
                UpdateMarketplaceArea.clearFTPPass();
                throw new UserVisibleException("Unable to download config files", e);
            }
        }
    }
}
