package com.calsatro.d20.common.live.content.manage;

import com.ralvavia.plugin.api.XMLToDocumentHelper;
import com.calsatro.d20.D20;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the Marketplace Category file by analyzing the current product
 * catalog.
 *
 */
final class MarketplaceCategoryFileGenerator {

    private static final Logger LOG = Logger.getLogger(MarketplaceCategoryFileGenerator.class);

    /**
     * Standalone run: builds the category tree from a product data file, writes it, and logs the
     * indented structure. Failures are logged, not thrown.
     */
    public static void main(String[] args) {
        D20.initLog4J();

        String startPath = "C:\\src\\classic-marketplace\\Data\\MarketplaceDataProduction.xml";
        File productData = new File(startPath);
        String endPath = "E:\\PlayArea\\TestOutput.xml";
        File categories = new File(endPath);
        try {
            List<CategoryTree> trees = processProductData(productData, categories);
            String structure = formatStructure(trees);
            LOG.info(structure);
        } catch (UserVisibleException uve) {
            LOG.fatal(uve);
        }
    }

    /**
     * Searches the supplied list of {@link CategoryTree} looking for a
     * match with the supplied {@code name}.
     *
     * @param trees List of trees to search, should not be {@code null}
     * @param name  The name to search for among the root {@link CategoryTree}
     * @return The matching tree or {@code null} if not found
     */
    private static CategoryTree findByName(List<CategoryTree> trees, String name) {
        // Checks one level only; the name match is exact and case-sensitive, and the first match
        // wins.
        for (CategoryTree ct : trees) {
            if (ct.getName().equals(name)) {
                return ct;
            }
        }
        return null;
    }

    /**
     * Recursive method for building the XML DOM tree.  Fulfills one step to grow
     * the supplied {@code tree} by producing a single {@link Element} for parent
     * and recursively calls itself on any children.
     *
     * @param purse    The DOM builder, should not be {@code null}
     * @param addUnder The parent element to add to
     * @param tree     The current {@link CategoryTree} to represent
     */
    private static void appendCategory(Document purse, Element addUnder, CategoryTree tree) {
        Element categoryDoc = purse.createElement("category");
        Attr attrName = purse.createAttribute("name");
        attrName.setValue(tree.getName());
        categoryDoc.setAttributeNode(attrName);
        addUnder.appendChild(categoryDoc);
        List<CategoryTree> children = tree.getChildren();
        // Sorts the list from getChildren in place, so the tree's child order changes as a side
        // effect.
        Collections.sort(children, new CategoryTreeComparator());
        for (CategoryTree nextTree : children) {
            appendCategory(purse, categoryDoc, nextTree);
        }
    }

    /**
     * Writes the supplied {@code categories} tree to the supplied {@code output}
     * file in the proper XML format.
     *
     * @param output     The file to write to.  Will always be overwritten.  Should not be {@code null}.
     * @param categories The tree to write.  If parent elements have children, they will be written
     *                   too.  Should not be {@code null}.
     * @throws Exception Standard exception if problems occur.
     */
    private static void writeCategories(File output, List<CategoryTree> categories) throws Exception {
        // prepare the purse = XML Document
        Document purse = MarketplaceConfigFileGenerator.generateDocument();
        Element rootDoc = purse.createElement("categories");
        purse.appendChild(rootDoc);

        // for each root <category>, go down through tree creating children
        Collections.sort(categories, new CategoryTreeComparator());
        for (CategoryTree tree : categories) {
            appendCategory(purse, rootDoc, tree);
        }

        // complete the generation and save
        MarketplaceConfigFileGenerator.writeDocument(purse, output);
    }


    /**
     * Accessor method allows any class to generate the Category Tree file
     * from some Marketplace Product Data and turns all categories into a
     * hierarchy.  Parents and their children are created where children
     * implicitly belong to their parent category because they are nested
     * below the parent category in the XML hierarchy of the data.
     *
     * @param input  Data File, contains Products and their Categories.
     * @param output Categories File, this is the File to be generated. If
     *               this File exists prior to calling this method, the
     *               contents will be obliterated.
     * @return The root {@link CategoryTree} that was System generated.
     * @throws UserVisibleException If any problems occurred.  {@link Exception}
     *                              will be thrown only when problems occurred,
     *                              usually while handling the {@code XML}.
     *                              An {@link Exception} will not be thrown
     *                              if no problems were encountered and the
     *                              appropriate file was written.
     */
    public static List<CategoryTree> processProductData(File input, File output) throws UserVisibleException {
        try {
            Document document = XMLToDocumentHelper.loadDocument(input);
            XPath findCategories = XPathFactory.newInstance().newXPath();
            // Matches only category elements directly under product, directly under the
            // marketplace root.
            XPathExpression xcExpression = findCategories.compile("/marketplace/product/category");
            NodeList nl = (NodeList) xcExpression.evaluate(document, XPathConstants.NODESET);
            LOG.debug("NL count = " + nl.getLength());
            // The set drops repeated category strings; its iteration order is undefined, which is
            // why the writer sorts.
            HashSet<String> categoryNS = new HashSet<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Node curNode = nl.item(i);
                // An empty category element has no first child, so the next line throws and the
                // whole run fails with the wrapped exception.
                Node firstNode = curNode.getFirstChild();
                String nodeValue = firstNode.getNodeValue();
                categoryNS.add(nodeValue);
            }

            // now that we have all categories, we need to build the heirarchy
            List<CategoryTree> rootTrees = new ArrayList<>();
            // With no categories the loop never runs, so no output file is written at all.
            for (String catValue : categoryNS) {
                LOG.debug(catValue);
                // The pipe is escaped because split takes a regex. "A|B|C" gives root A, child B,
                // grandchild C. Trailing empties are dropped ("A|" gives just A), but "|A" yields
                // an empty-named root.
                String[] catSplit = catValue.split("\\|");

                // Each segment is looked up only among its parent's children, so the same name
                // under two parents becomes two separate nodes.
                List<CategoryTree> searchOf = rootTrees;
                for (String name : catSplit) {
                    // if we don't have this yet, make it
                    CategoryTree ct = findByName(searchOf, name);
                    if (ct == null) {
                        ct = new CategoryTree(name);
                        searchOf.add(ct);
                    }
                    // search for more children
                    searchOf = ct.getChildren();
                }
                // at the end of this second loop, we've created a
                //   tree of categories for the current loop value
                // the list is written to disk on every cycle
                writeCategories(output, rootTrees);
            }
            return rootTrees;
        } catch (Exception e) {
            // Any failure, whether parsing, XPath or writing, surfaces as this single message with
            // the cause attached.
            throw new UserVisibleException("Failed to process product data", e);
        }
    }

    /**
     * Comparator to aid in properly ordering the {@link CategoryTree}
     * elements based on their name.
     */
    private static class CategoryTreeComparator implements Comparator<CategoryTree> {
        /**
         * Plain String order, case-sensitive: "Zeta" sorts before "alpha".
         */
        public int compare(CategoryTree tree1, CategoryTree tree2) {
            return tree1.getName().compareTo(tree2.getName());
        }
    }

    /**
     * One name per line, two spaces per depth level: root A with child B gives "Category
     * Tree:\nA\n  B". Children print in their stored order.
     */
    static String formatStructure(List<CategoryTree> categories) {
        StringBuilder purse = new StringBuilder("Category Tree:");
        for (CategoryTree ct : categories) {
            appendTree(ct, purse, 0);
        }
        return purse.toString();
    }

    private static void appendTree(CategoryTree tree, StringBuilder purse, int indent) {
        purse.append('\n');
        for (int i = indent; i > 0; i--) {
            purse.append("  ");
        }
        purse.append(tree.getName());

        for (CategoryTree child : tree.getChildren()) {
            appendTree(child, purse, indent + 1);
        }
    }
}
