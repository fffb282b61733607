/*
 * Adds a category name to the hero item fields and keeps it as a "name" child element.
 * generateCategoryHeadersFile writes every header in a model under a "categoryHeaders" root, in
 * alphabetical order of the map keys, through MarketplaceConfigFileGenerator.
 */
package com.calsatro.d20.common.live.content.manage;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class CategoryHeaderModel extends HeroItemModel {

    private static final String NAME_TAG = "name";

    /**
     * Starts empty, so a header created without setName still saves a name element.
     */
    private String _name = "";

    public String getName() {
        return this._name;
    }

    public void setName(String name) {
        this._name = name;
    }

    @Override
    protected String peekElementName() {
        return "header";
    }

    @Override
    void load(Node target) throws UserVisibleException {
        // Base class fields load first, then the name. If several name children exist, the last
        // one wins.
        super.load(target);

        NodeList children = target.getChildNodes();

        int childCount = children.getLength();

        for (int i = 0; i < childCount; i++) {
            final Node child = children.item(i);
            final String childName = child.getNodeName();
            if (NAME_TAG.equals(childName)) {
                this._name = child.getTextContent();
            }
        }
    }

    @Override
    Element save(Document owner) {
        // The name element is appended after whatever children the base class writes.
        Element elem = super.save(owner);
        elem.appendChild(MarketplaceModel.addTextNode(owner, NAME_TAG, this._name));

        return elem;
    }

    /**
     * Sorting the keys gives a fixed file order; "Armor" comes before "Armor|Light" because a
     * prefix sorts first. The key is used only for ordering, since each element's content comes
     * from the header object itself. Any header still in the map is written, empty or not.
     */
    static void generateCategoryHeadersFile(File categoryHeadersFile, MarketplaceModel model)
            throws UserVisibleException {
        Document doc = MarketplaceConfigFileGenerator.generateDocument();

        Element headers = doc.createElement("categoryHeaders");

        Map<String, CategoryHeaderModel> catHeaders = model.getCategoryHeaders();
        List<String> names = new ArrayList<>(catHeaders.keySet());
        Collections.sort(names);

        for (String name : names) {
            CategoryHeaderModel chm = catHeaders.get(name);
            Element header = chm.save(doc);
            headers.appendChild(header);
        }

        doc.appendChild(headers);

        MarketplaceConfigFileGenerator.writeDocument(doc, categoryHeadersFile);
    }
}
