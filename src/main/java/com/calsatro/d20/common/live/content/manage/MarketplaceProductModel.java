/*
 * Holds one marketplace product's fields as strings. It is filled either from a server
 * ProductMetaData message or from a product XML element. The fields start as empty strings, so any
 * field the XML omits reads as "" rather than null. The published flag starts true and only the
 * metadata load changes it, so products loaded from XML always report live.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserVisibleException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class MarketplaceProductModel {
    private static final Logger LOG = Logger.getLogger(MarketplaceProductModel.class);
    private String id = "", category = "", version = "", name = "",
            price = "", description = "", publisher = "",
            thumbnail = "", image = "", path = "";

    /**
     * Read through isLive and set only by the ProductMetaData load.
     */
    private boolean published = true;

    /**
     * The numeric ID and price are stored as decimal strings to match the XML form, and path is
     * reset to empty.
     */
    void load(ProductMetaData pmd) {
        this.id = Integer.toString(pmd.getId());
        this.category = pmd.getCategory();
        this.version = pmd.getVersion();
        this.name = pmd.getName();
        this.price = Integer.toString(pmd.getPrice());
        this.description = pmd.getDescriptionURL();
        this.publisher = pmd.getPublisher();
        this.thumbnail = pmd.getThumbnailURL();
        this.image = pmd.getFullImageURL();
        this.path = "";

        this.published = pmd.isPublished();
    }

    /**
     * The id attribute is read first and must be present. Child elements are then matched by name,
     * and text nodes and unknown names are ignored. For a repeated element the last one wins, and
     * an element that is missing leaves the field's previous value.
     */
    void load(Node node) throws UserVisibleException {
        final Node idNode = node.getAttributes().getNamedItem("id");
        this.id = idNode.getNodeValue();

        final NodeList nl = node.getChildNodes();
        final int count = nl.getLength();
        for (int a = 0; a < count; a++) {
            final Node child = nl.item(a);
            final String nodeName = child.getNodeName();

            LOG.trace("Found: " + nodeName);

            if ("category".equals(nodeName))
                this.category = child.getTextContent();
            else if ("version".equals(nodeName))
                this.version = child.getTextContent();
            else if ("name".equals(nodeName))
                this.name = child.getTextContent();
            else if ("price".equals(nodeName))
                this.price = child.getTextContent();
            else if ("description".equals(nodeName))
                this.description = child.getTextContent();
            else if ("publisher".equals(nodeName))
                this.publisher = child.getTextContent();
            else if ("thumbnail".equals(nodeName))
                this.thumbnail = child.getTextContent();
            else if ("image".equals(nodeName))
                this.image = child.getTextContent();
            else if ("path".equals(nodeName))
                this.path = child.getTextContent();
        }
    }

    public String getId() {
        return this.id;
    }

    public String getCategory() {
        return this.category;
    }

    public String getVersion() {
        return this.version;
    }

    public String getName() {
        return this.name;
    }

    public String getPrice() {
        return this.price;
    }

    public String getDesc() {
        return this.description;
    }

    public String getPublisher() {
        return this.publisher;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public String getImage() {
        return this.image;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isLive() {
        return this.published;
    }
}
