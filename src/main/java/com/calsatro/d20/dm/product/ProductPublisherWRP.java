/*
 * Runs the single product-publishing window. demand either raises the open frame or builds a new
 * one, and cleanup clears the static reference when it closes. The window starts on InitCard,
 * which loads the saved model and moves to WelcomeCard. Later cards read the model through
 * peekModel and save it with saveModel or saveModelAndProceed off the event thread. connect asks
 * for the marketplace password and caches it in a static field shared by every window, retrying
 * until it connects or the user cancels. Static helpers convert markdown, fetch text by URL,
 * filter products by company and shrink images.
 */
package com.calsatro.d20.dm.product;

import com.github.rjeschke.txtmark.Processor;
import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.live.content.MyProductsArea;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.dm.dlc.MarketplaceLoginWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.card.AbstractCard;
import com.calsatro.d20.laf.card.CardWRP;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

public final class ProductPublisherWRP extends CardWRP {
    static final int MAX_IMAGE_W = 940;

    private static final Logger LOG = Logger.getLogger(ProductPublisherWRP.class);

    public static final String TITLE = "Product Publishing";

    static final int FF = 14;

    /**
     * Static, so it outlives the window; only a cancelled prompt or a failed connect clears it.
     */
    private static String marketplacePassword = null;

    private final DM dm;

    private ProductPublisherModel model;

    private String titleSuffix;

    /**
     * Non-null while a window is open; isCurrentlyShowing and demand touch it only on the event
     * thread.
     */
    private static JFrame frame = null;

    private ProductPublisherWRP(DM dm) {
        this.dm = dm;
        this.model = null;
        setOpaque(true);
        setBackground(D20LF.C.paper());
        setPreferredSize(new Dimension(600, 400));
        setResizable(true);
        this.titleSuffix = null;
    }

    /**
     * Returns at once when a password is cached. After a cancel the cache stays null, so the next
     * call prompts again.
     */
    private void ensureMarketplacePassword() throws UserCancelledException {
        if (null != marketplacePassword) return;
        MarketplaceLoginWRP wrp = MarketplaceLoginWRP.buildForMarketplace(this.dm);
        wrp.showDialog(this);
        try {
            marketplacePassword = wrp.extractPassword();
        } catch (UserCancelledException uce) {
            marketplacePassword = null;
            throw uce;
        }
    }

    /**
     * Must run off the event thread because it blocks on the network and shows dialogs. Each
     * failure shows the error, forgets the password and calls itself again. It returns only a
     * connected engine and stops retrying when the login dialog is cancelled.
     */
    GMLive connect() throws UserCancelledException {
        SwingSafe.throwIfEventThread();

        ensureMarketplacePassword();

        GMLive engine = GMLive.trivial(this.dm);
        try {
            engine.connect(peekBlocker(), marketplacePassword);
            return engine;
        } catch (UserVisibleException uve) {
            D20LF.Dlg.showError(this, uve);
        } catch (LiveConnectionException lce) {
            D20LF.Dlg.showError(this, new UserVisibleException("Unable to connect.", lce));
        }

        // Forget the password and ask again
        marketplacePassword = null;
        return connect();
    }

    /**
     * Clearing frame lets the next demand build a fresh window; the main DM frame is then raised.
     */
    protected void cleanup() {
        frame = null;
        this.dm.accessFrame().toFront();
    }

    public String getTitle() {
        String s = LiveFrameWRP.decorateTitle("Product Publishing");
        if (null != this.titleSuffix) {
            s = s + ' ' + this.titleSuffix;
        }
        return s;
    }

    /**
     * Null removes the suffix; updateTitle makes the new text visible.
     */
    void pokeTitleSuffix(String subTitle) {
        this.titleSuffix = subTitle;
        updateTitle();
    }

    protected AbstractCard defineInitialCard() {
        return new InitCard();
    }

    private File modelFile() {
        return this.dm.accessCampaignConcrete().getProductDefinitionsFile();
    }

    DM peekDM() {
        return this.dm;
    }

    ProductPublisherModel peekModel() {
        return this.model;
    }

    /**
     * Never returns null: a missing file, or a parse error reported to the user, gives a new empty
     * model. A file holding another type fails the cast and is handled the same way.
     */
    private ProductPublisherModel loadModel() {
        ProductPublisherModel model = null;
        File file = modelFile();
        if (file.exists()) {
            try {
                model = (ProductPublisherModel) XML.fromXML(file);
            } catch (Exception e) {
                D20LF.Dlg.showError(peekAnchor(), "Failed to load Product memory", e);
            }
        }
        if (null == model) {
            model = new ProductPublisherModel();
        }
        return model;
    }

    /**
     * Creates parent folders before writing. A failure shows a generic error and is not rethrown,
     * so callers carry on as if saved.
     */
    void saveModel() {
        SwingSafe.throwIfEventThread();

        try {
            File file = modelFile();
            FileLibrary.ensurePathExists(file);
            XML.toXML(this.model, file);
            LOG.info("Saved local Publisher data.");
        } catch (Exception e) {
            D20LF.Dlg.showError(this, "Unable to save your changes.");
        }
    }

    /**
     * Constructing the local BlockerControl starts its thread at once. work saves first and only
     * then shows card, so the next card never appears before the save attempt ends, even if it
     * failed.
     */
    void saveModelAndProceed(AbstractCard card) {
        class SaveAndProceedLogic extends BlockerControl {
            SaveAndProceedLogic() {
                super(SaveAndProceedLogic.class, "Saving...", ProductPublisherWRP.this.peekBlocker());
                startThread();
            }

            protected void work() {
                ProductPublisherWRP.this.saveModel();

                ProductPublisherWRP.this.pokeCard(card);
            }
        }
        new SaveAndProceedLogic();
    }

    /**
     * Keeps the products whose company ID equals the given company's, in service order; the raw
     * list is cast element by element to ProductMetaData.
     */
    static List<ProductMetaData> peekProductsForCompany(DLCCreatorServices service, CompanyHandle company) {
        List result = service.getAllProductInfo();
        LoggingManager.debug(MyProductsArea.class, "Found " + result.size() + " products");
        List filtered = new ArrayList();
        int companyID = company.getId();
        for (ProductMetaData pmd : (List<ProductMetaData>) result) {
            if (pmd.getCompanyID() == companyID) {
                filtered.add(pmd);
            }
        }
        LOG.debug("Matched " + filtered.size() + " products to: " + company.getName());
        return filtered;
    }

    public static boolean isCurrentlyShowing() {
        SwingSafe.throwIfNotEventThread();
        return null != frame;
    }

    /**
     * Must run on the event thread, which keeps the check and the assignment of frame from racing.
     */
    public static void demand(DM dm) {
        SwingSafe.throwIfNotEventThread();

        if (isCurrentlyShowing())
            frame.toFront();
        else
            frame = new ProductPublisherWRP(dm).showFrame();
    }

    /**
     * Any parser exception becomes a UserVisibleException.
     */
    static String markdownToHTML(String markdown) throws UserVisibleException {
        try {
            return Processor.process(markdown);
        } catch (Exception e) {
            throw new UserVisibleException("Failed to parse markdown", e);
        }
    }

    /**
     * Reads the whole response into a String. The charset is taken from a type such as "text/html;
     * charset=UTF-8", whose group 1 is "UTF-8". Any other type, including
     * "text/html;charset=UTF-8" with no space, falls back to ISO-8859-1. A null content type fails
     * in the matcher and is reported like any load error. target appears only in messages.
     */
    public static String downloadFile(String target, String urlStr) throws UserVisibleException {
        Reader reader;
        reader = null;
        try {
            URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();

            Pattern PAT = Pattern.compile("text/html;\\s+charset=([^\\s]+)\\s*");
            Matcher m = PAT.matcher(connection.getContentType());
            String charset = m.matches() ? m.group(1) : "ISO-8859-1";

            reader = new InputStreamReader(connection.getInputStream(), charset);
            StringBuilder sb = new StringBuilder();

            int intC = -1;
            while ((intC = reader.read()) >= 0) {
                sb.append((char) intC);
            }

            return sb.toString();
        } catch (Exception e) {
            LOG.warn("Failed to load " + target + " with URL: " + urlStr);
            throw new UserVisibleException("Failed to load the " + target + ". Please verify you have a working Internet connection. If this problem persists please contact Support.", e);
        } finally {
            if (null != reader)
                try {
                    reader.close();
                } catch (Exception e) {
                    LOG.warn("Failed to close reader", e);
                }
        }

    }

    /**
     * Delegates with fixed bounds of MAX_IMAGE_W by 720 and returns D20ImageUtil's result.
     */
    static boolean constrainSize(File imageFile, ImageObserver target) throws UserVisibleException {
        return D20ImageUtil.constrainSize(imageFile, MAX_IMAGE_W, 720, target);
    }

    /**
     * Copies tokenFile to a temp file with the same extension, e.g. photo.png gives blueprintImage
     * plus random digits plus .png, and shrinks only the copy. The copy is marked for deletion on
     * exit in finally, even when the copy step fails.
     */
    static File createConstrainedTemp(File tokenFile, ImageObserver parent) throws UserVisibleException {
        File fileCopy = null;
        try {
            fileCopy = File.createTempFile("blueprintImage", "." + FileLibrary.getExtension(tokenFile));
            FileLibrary.copyFile(tokenFile, fileCopy);

            constrainSize(fileCopy, parent);

            return fileCopy;
        } catch (IOException e) {
            throw new UserVisibleException("Failed to create contrained image.");
        } finally {
            if (null != fileCopy)
                fileCopy.deleteOnExit();
        }
    }

    /**
     * buildContent returns an empty area and hands loading to a blocker control. The model field
     * is set before WelcomeCard is shown, so later cards can rely on peekModel.
     */
    private class InitCard extends AbstractCard {
        private InitCard() {
        }

        protected JComponent buildContent() {
            new AbstractCard.AbstractBlockerControl() {
                protected void doLogic() {
                    ProductPublisherWRP.this.model = ProductPublisherWRP.this.loadModel();
                    InitCard.this.pokeCard(new WelcomeCard());
                }
            };
            return LAF.Area.clear();
        }
    }
}
