package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.D20;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the marketplace config XML from a MarketplaceModel: one root holding the hero item,
 * featured, recent additions and banners blocks, in that order.
 */
final class MarketplaceConfigFileGenerator {
    /**
     * Number of recent items to contain on the recent addition list.
     */
    private static final int RECENT_COUNT = 15;

    private static final Logger LOG = Logger.getLogger(MarketplaceConfigFileGenerator.class);

    /**
     * Returns a new empty DOM document; a parser configuration failure becomes a
     * UserVisibleException.
     */
    static Document generateDocument() throws UserVisibleException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = dbf.newDocumentBuilder();
            return builder.newDocument();
        } catch (ParserConfigurationException pce) {
            throw new UserVisibleException("Unable to instantiate DocumentBuilder", pce);
        }
    }

    private static final String MAIN_ELEMENT = "marketplaceConfig";

    private static final String FEATURED_PRODUCT_ELEMENT = "featured";

    private static final String RECENT_PRODUCT_ELEMENT = "recentAdditions";

    private static final String BANNER_ELEMENT = "banners";


    /**
     * Generate the new Marketplace Config File from the sub-models.
     *
     * @param file           Target file, where the contents will be placed.
     * @param marketplaceRef Model object where the contents of the file
     *                       will be generated from.
     * @throws UserVisibleException When problems occur.  User is responsible
     *                              for starting over.
     */
    static void generateConfigFile(File file, MarketplaceModel marketplaceRef) throws UserVisibleException {
        Document document = generateDocument();
        Element rootElement = document.createElement(MAIN_ELEMENT);

        // output the hero item
        Element heroItem = marketplaceRef.getHeroItem().save(document);
        rootElement.appendChild(heroItem);

        // output the Featured block
        Element featuredList = document.createElement(FEATURED_PRODUCT_ELEMENT);
        // Featured ids are written in list order with no count check; the four-slot rule only
        // exists in FeaturedArea.commit.
        List<Integer> featured = marketplaceRef.getFeatured();
        for (Integer productID : featured) {
            featuredList.appendChild(MarketplaceModel.addProductRef(document, productID));
        }
        rootElement.appendChild(featuredList);

        // output the Recent Entries block
        Element recentList = document.createElement(RECENT_PRODUCT_ELEMENT);
        // The recent block holds whatever the model returns for RECENT_COUNT.
        List<Integer> recents = marketplaceRef.getRecent(RECENT_COUNT);
        for (Integer productID : recents) {
            recentList.appendChild(MarketplaceModel.addProductRef(document, productID));
        }
        rootElement.appendChild(recentList);

        // output the banners block
        Element bannerList = document.createElement(BANNER_ELEMENT);
        List<BannerModel> bannerModels = marketplaceRef.getBanners();
        for (BannerModel bm : bannerModels) {
            Element bannerElement = bm.save(document);
            bannerList.appendChild(bannerElement);
        }
        rootElement.appendChild(bannerList);

        // The root is attached only after all four blocks are built, so the document never holds a
        // partly filled root.
        document.appendChild(rootElement);
        writeDocument(document, file);
    }

    /**
     * Write the supplied {@link Document} to the supplied {@code file} target.
     *
     * @param document Root Document holding all contents as was generated.
     * @param file     Target file where we expect the contents to be placed.
     * @throws UserVisibleException Will be thrown if any issues occur.  The
     *                              specific point of failure is obscured.
     */
    static void writeDocument(Document document, File file) throws UserVisibleException {
        // Overwrites the file with indented UTF-8 XML, four spaces per level; the indent-amount
        // key is a property of the Apache-based transformer.
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            DOMSource source = new DOMSource(document);
            try (FileOutputStream out = new FileOutputStream(file)) {
                StreamResult result = new StreamResult(out);
                transformer.transform(source, result);
            }
        } catch (Exception e) {
            // Every failure is reported with the target's absolute path, and the cause is
            // attached.
            throw new UserVisibleException("Failed to create: " + file.getAbsolutePath(), e);
        }
    }


    /**
     * Writes the config for a freshly constructed model to a file in the working directory.
     */
    public static void main(String[] args) {
        D20.initLog4J();
        File file = new File("MarketplaceConfig.xml");
        try {
            MarketplaceModel model = new MarketplaceModel();
            generateConfigFile(file, model);
        } catch (UserVisibleException uve) {
            LOG.fatal(uve);
        }
    }
}
