/*
 * Holds the marketplace data read from several XML files: products, category trees, tags, a hero
 * item, featured product IDs, banners and category headers. Each load method parses its file
 * through XMLToDocumentHelper and the static xpath helper, turns the matched nodes into model
 * objects, and wraps any failure in a UserVisibleException. loadFeatured keeps only IDs already
 * present in products, so loadProducts must run before loadConfig or every featured entry is
 * dropped. Tags can be edited in memory with pokeTags and removeTag and written back with
 * generateTagsFile. The getters hand out the live collections, so callers that change them change
 * this model.
 */
package com.calsatro.d20.common.live.content.manage;

import com.ralvavia.plugin.api.XMLToDocumentHelper;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

final class MarketplaceModel {
    private static final Logger LOG = Logger.getLogger(MarketplaceModel.class);

    // from "/marketplace/product"
    // keyed by ID
    private final Map<String, MarketplaceProductModel> products = new LinkedHashMap<>();

    /**
     * Filled by loadCategories, which appends, so a second call adds a second copy of the trees
     * rather than replacing them.
     */
    private final List<CategoryTree> categories = new ArrayList<>();

    // from "/tags/tag@name"
    // tag -> Set<Product.ID>
    private final Map<String, Set<String>> tags = new HashMap<>();

    // from "/marketplaceConfig/heroItem"
    private HeroItemModel heroItem = new HeroItemModel();

    // from "/marketplaceConfig/featured/productRef"
    private final List<Integer> featured = new ArrayList<>();

    // from "/categoryHeaders/header"
    // keyed by name
    private final Map<String, CategoryHeaderModel> categoryHeaders = new HashMap<>();

    /**
     * Banners from "/marketplaceConfig/banners/banner", appended in document order by loadConfig.
     */
    private final List<BannerModel> banners = new ArrayList<>();

    /**
     * Each product element becomes a MarketplaceProductModel keyed by its id attribute. The
     * LinkedHashMap keeps document order, which getRecent relies on. A repeated id replaces the
     * earlier model but keeps the earlier position.
     */
    void loadProducts(File f) throws UserVisibleException {
        try {
            final Document marketplaceDoc = XMLToDocumentHelper.loadDocument(f);

            final NodeList nl = xpath(marketplaceDoc, "/marketplace/product");
            final int count = nl.getLength();
            for (int a = 0; a < count; a++) {
                final Node node = nl.item(a);
                final MarketplaceProductModel model = new MarketplaceProductModel();
                model.load(node);
                this.products.put(model.getId(), model);
            }
        } catch (final Exception e) {
            // Every exception, including a UserVisibleException from xpath, is wrapped again under
            // this message.
            throw new UserVisibleException("Failed to process Marketplace data", e);
        }
    }

    /**
     * The trees are built from both the current and the reference file and are only logged and
     * stored here.
     */
    void loadCategories(File current, File reference) throws UserVisibleException {
        final List<CategoryTree> catLevels = MarketplaceCategoryFileGenerator.processProductData(current, reference);
        LOG.debug(MarketplaceCategoryFileGenerator.formatStructure(catLevels));

        this.categories.addAll(catLevels);
    }

    /**
     * A new XPath is created on each call, and compile errors and evaluation errors are reported
     * separately. The result is requested as NODESET, so the expression must select nodes rather
     * than a string or number.
     */
    static NodeList xpath(Document doc, String xpathString) throws UserVisibleException {
        final XPath xPath = XPathFactory.newInstance().newXPath();

        final XPathExpression expression;
        try {
            expression = xPath.compile(xpathString);
        } catch (final XPathExpressionException e) {
            throw new UserVisibleException("Failed to compile path: " + xpathString, e);
        }

        final NodeList nl;
        try {
            nl = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
        } catch (final XPathExpressionException e) {
            throw new UserVisibleException("Failed to evaluate expression", e);
        }

        LOG.debug("NL count for " + xpathString + ": " + nl.getLength());

        return nl;
    }

    /**
     * A null file fails at once, before the try block. Otherwise the hero item is replaced, but
     * featured and banners are appended to whatever they already hold.
     */
    void loadConfig(File config) throws UserVisibleException {
        if (null == config)
            throw new UserVisibleException("Config file not found on FTP");

        try {
            final Document configDoc = XMLToDocumentHelper.loadDocument(config);

            this.heroItem = loadHeroItem(configDoc);
            // Depends on products being loaded first, because loadFeatured filters IDs against
            // them.
            this.featured.addAll(loadFeatured(configDoc));
            this.banners.addAll(loadBanners(configDoc));
        } catch (final Exception e) {
            throw new UserVisibleException("Failed to process Config data", e);
        }
    }

    /**
     * Unlike loadConfig, a missing file is allowed and only logs a warning. A later header with
     * the same name overwrites an earlier one.
     */
    void loadCategoryHeaders(File file) throws UserVisibleException {
        if (null == file) {
            LOG.warn("No category header file");
            return;
        }

        try {
            final Document doc = XMLToDocumentHelper.loadDocument(file);

            final NodeList nl = xpath(doc, "/categoryHeaders/header");
            final int count = nl.getLength();
            for (int a = 0; a < count; a++) {
                final Node node = nl.item(a);
                final CategoryHeaderModel model = new CategoryHeaderModel();
                model.load(node);
                this.categoryHeaders.put(model.getName(), model);
            }
        } catch (final Exception e) {
            throw new UserVisibleException("Failed to process category header data", e);
        }
    }

    void loadTags(File file) throws UserVisibleException {
        // Cleared before the null check, so a missing file leaves the model with no tags at all.
        this.tags.clear();

        if (null == file) {
            LOG.warn("No tags file");
            return;
        }

        try {
            final Document doc = XMLToDocumentHelper.loadDocument(file);

            final NodeList nl = xpath(doc, "/tags/tag");
            final int count = nl.getLength();
            for (int a = 0; a < count; a++) {
                final Node node = nl.item(a);
                final Node tagNode = node.getAttributes().getNamedItem("name");
                if (null == tagNode) {
                    LOG.error("Tag is missing name");
                    continue;
                }

                final String tag = tagNode.getNodeValue();

                // The children include whitespace text nodes. Their getAttributes returns null,
                // which is why those are skipped below, so any child element carrying an id
                // attribute counts as a product reference.
                final NodeList productRefs = node.getChildNodes();
                // A set, so a product listed twice under one tag is stored once.
                final Set<String> productsWithTag = new HashSet<>();

                int productCount = productRefs.getLength();
                for (int b = 0; b < productCount; b++) {
                    final NamedNodeMap attributes = productRefs.item(b).getAttributes();
                    if (null == attributes)
                        continue;

                    final Node id = attributes.getNamedItem("id");
                    if (null != id)
                        productsWithTag.add(id.getNodeValue());
                    else
                        LOG.error("Product missing id for tag: " + tag);
                }

                LOG.debug("Tag: " + tag + " has products: " + ObjectLibrary.formatCollection(productsWithTag, ", "));

                // If two tag elements share a name, the later one replaces the earlier one's
                // products instead of merging with them.
                this.tags.put(tag, productsWithTag);
            }
        } catch (final Exception e) {
            throw new UserVisibleException("Failed to process tags data", e);
        }
    }

    /**
     * Only the first heroItem element is read. When none exists, an empty HeroItemModel is
     * returned instead of null.
     */
    private HeroItemModel loadHeroItem(Document config) throws UserVisibleException {
        final NodeList homeShowcase = xpath(config, "/marketplaceConfig/heroItem");

        final HeroItemModel itemModel = new HeroItemModel();

        if (0 == homeShowcase.getLength())
            LOG.warn("home showcase not present");
        else
            itemModel.load(homeShowcase.item(0));

        return itemModel;
    }

    /**
     * An ID is kept only if that product was loaded and the ID parses as an Integer. For example,
     * id="12" with product "12" loaded adds 12; id="40" with no such product logs a warning and is
     * dropped. The list keeps document order.
     */
    private List<Integer> loadFeatured(Document config) throws UserVisibleException {
        final NodeList nl = xpath(config, "/marketplaceConfig/featured/productRef");
        final int count = nl.getLength();
        final List<Integer> list = new ArrayList<>(count);
        for (int a = 0; a < count; a++) {
            final Node node = nl.item(a);
            final String id = node.getAttributes().getNamedItem("id").getNodeValue();

            if (this.products.containsKey(id))
                try {
                    list.add(Integer.valueOf(id));
                } catch (Exception e) {
                    LOG.error("Failed to parse id: " + id, e);
                }
            else
                LOG.warn("Product no longer present: " + id);
        }

        LOG.debug("Found featured items: " + ObjectLibrary.formatList(list, ", "));
        return list;
    }

    private List<BannerModel> loadBanners(Document config) throws UserVisibleException {
        final NodeList nl = xpath(config, "/marketplaceConfig/banners/banner");
        final int count = nl.getLength();
        final List<BannerModel> list = new ArrayList<>(count);

        for (int a = 0; a < count; a++) {
            final Node node = nl.item(a);

            final BannerModel model = new BannerModel();
            model.load(node);
            list.add(model);
        }
        LOG.debug("Found banners: " + ObjectLibrary.formatList(list, ", "));

        return list;
    }

    /**
     * Creates the element with a single text child but does not attach it; the caller appends it
     * where it belongs.
     */
    static Element addTextNode(Document doc, String nodeName, String textContent) {
        final Element node = doc.createElement(nodeName);
        final Text text = doc.createTextNode(textContent);
        node.appendChild(text);
        return node;
    }

    /**
     * Like addTextNode, this builds a detached productRef element whose id is the decimal form of
     * the int.
     */
    static Element addProductRef(Document doc, int id) {
        final Element node = doc.createElement("productRef");
        node.setAttribute("id", Integer.toString(id));
        return node;
    }

    HeroItemModel getHeroItem() {
        return this.heroItem;
    }

    List<Integer> getFeatured() {
        return this.featured;
    }

    List<CategoryTree> getCategories() {
        return this.categories;
    }

    /**
     * Returns the map's live key-set view, so removing from it also removes that tag and its
     * product set.
     */
    Set<String> peekTags() {
        return this.tags.keySet();
    }

    /**
     * Scans every tag's set for the product. The result order follows HashMap iteration, not
     * tag-file order.
     */
    List<String> peekTags(String productId) {
        final List<String> matches = new LinkedList<>();

        for (final String tag : this.tags.keySet()) {
            final Set<String> productsWithTag = this.tags.get(tag);
            if (null == productsWithTag)
                continue;

            for (final String itr : productsWithTag)
                if (productId.equals(itr)) {
                    matches.add(tag);
                    break;
                }
        }

        return matches;
    }

    /**
     * Adds the product to each named tag, creating missing tags. It returns true if any membership
     * was new: with tags {a:{1}}, pokeTags("1", [a, b]) creates b and returns true, and repeating
     * the call returns false.
     */
    boolean pokeTags(String productId, List<String> pokeTags) {
        boolean edit = false;

        for (final String tag : pokeTags) {
            Set<String> productRefs = this.tags.get(tag);
            if (null == productRefs) {
                productRefs = new HashSet<>();
                this.tags.put(tag, productRefs);
            }

            edit |= productRefs.add(productId);
        }

        return edit;
    }

    /**
     * Dropping a tag whose last product was removed keeps generateTagsFile from writing empty tag
     * elements.
     */
    void removeTag(String productId, String tag) {
        final Set<String> productRefs = this.tags.get(tag);
        if (null != productRefs) {
            productRefs.remove(productId);
            if (productRefs.isEmpty())
                this.tags.remove(tag);
        }
    }

    /**
     * Writes a tags root holding one tag element per tag, each with product id children, in the
     * shape loadTags reads back. Tag and product order come from HashMap and HashSet iteration, so
     * it may differ between runs.
     */
    void generateTagsFile(File file) throws UserVisibleException {
        final Document doc = MarketplaceConfigFileGenerator.generateDocument();
        final Element rootNode = doc.createElement("tags");

        for (final Map.Entry<String, Set<String>> entry : this.tags.entrySet()) {
            final String tag = entry.getKey();
            final Element tagNode = doc.createElement("tag");
            tagNode.setAttribute("name", tag);

            final List<String> productRefs = new ArrayList<>(entry.getValue());
            for (final String productRef : productRefs) {
                final Element prodNode = doc.createElement("product");
                prodNode.setAttribute("id", productRef);

                tagNode.appendChild(prodNode);
            }

            rootNode.appendChild(tagNode);
        }

        doc.appendChild(rootNode);

        MarketplaceConfigFileGenerator.writeDocument(doc, file);
    }

    Map<String, CategoryHeaderModel> getCategoryHeaders() {
        return this.categoryHeaders;
    }

    List<BannerModel> getBanners() {
        return this.banners;
    }

    /**
     * Takes the last count keys in load order, parses them as Integers and returns them in
     * descending order. For keys [5, 9, 7, 3] and count 2, start is 2, giving [7, 3], which sorts
     * to [3, 7] and reverses to [7, 3]. A count larger than the number of products clamps start to
     * 0.
     */
    List<Integer> getRecent(int count) {
        final List<Integer> ints = new ArrayList<>(count);
        final List<String> keys = new ArrayList<>(this.products.keySet());

        final int keysLength = keys.size();

        int start = keysLength - count;
        if (0 > start)
            start = 0;

        for (int i = start; i < keysLength; i++)
            ints.add(Integer.valueOf(keys.get(i)));

        Collections.sort(ints);
        Collections.reverse(ints);

        return ints;
    }

    Map<String, MarketplaceProductModel> getProducts() {
        return this.products;
    }

    /**
     * Loads products, config and category headers from fixed files, writes testConfig.xml and logs
     * any UserVisibleException as fatal.
     */
    public static void main(String[] args) {
        D20.initLog4J();

        try {
            final MarketplaceModel model = new MarketplaceModel();
            model.loadProducts(new File("C:/dev/classic-marketplace/Data/MarketplaceDataProduction.xml"));
            model.loadConfig(new File("C:/dev/classic-marketplace/Data/MarketplaceConfig.xml"));
            model.loadCategoryHeaders(new File("C:/dev/classic-marketplace/Data/MarketplaceCategoryHeaders.xml"));
            MarketplaceConfigFileGenerator.generateConfigFile(new File("testConfig.xml"), model);
        } catch (UserVisibleException e) {
            LOG.fatal(e);
        }
    }
}
