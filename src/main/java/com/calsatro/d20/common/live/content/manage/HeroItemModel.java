/*
 * Holds the four strings of a hero item and converts them to and from an XML element. `load` scans
 * only the direct children of the given node and picks values by element name. Unknown children
 * are ignored, and a value with no matching child keeps what it had before. `save` always writes
 * all four children under the name from `peekElementName`, and a subclass can override that name.
 * The constructor and `clear` set every value to an empty string.
 */
package com.calsatro.d20.common.live.content.manage;

import com.lorbenix.common.control.exception.UserVisibleException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class HeroItemModel {
    private static final String IMAGE_URL_ELEMENT = "imageUrl";

    /**
     * The "imageLink" element carries the target URL, not the image; `load` and `save` both map it
     * that way.
     */
    private static final String IMAGE_LINK_ELEMENT = "imageLink";

    private static final String TITLE_ELEMENT = "title";

    private static final String SUMMARY_ELEMENT = "summary";

    private static final Logger LOG = Logger.getLogger(HeroItemModel.class);

    private String _imageUrl;

    private String _targetUrl;

    private String _title;

    private String _summary;

    HeroItemModel() {
        clear();
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public void setImageUrl(String url) {
        _imageUrl = url;
    }

    public String getTargetUrl() {
        return _targetUrl;
    }

    public void setTargetURL(String url) {
        _targetUrl = url;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getSummary() {
        return _summary;
    }

    public void setSummary(String summary) {
        _summary = summary;
    }

    /**
     * Only direct children are examined; text and whitespace nodes have names like "#text" and
     * fall through every branch. If the same element name appears twice, the last one wins.
     */
    void load(Node root) throws UserVisibleException {
        NodeList childNodes = root.getChildNodes();
        int len = childNodes.getLength();
        for (int i = 0; i < len; i++) {
            Node n = childNodes.item(i);
            String name = n.getNodeName();
            LOG.trace("Found: " + name);

            if (IMAGE_URL_ELEMENT.equals(name))
                _imageUrl = n.getTextContent();
            else if (IMAGE_LINK_ELEMENT.equals(name))
                _targetUrl = n.getTextContent();
            else if (TITLE_ELEMENT.equals(name))
                _title = n.getTextContent();
            else if (SUMMARY_ELEMENT.equals(name))
                _summary = n.getTextContent();
        }
    }

    /**
     * Protected so a subclass can reuse the same four-child layout under a different element name.
     */
    protected String peekElementName() {
        return "heroItem";
    }

    /**
     * The new element is returned unattached; the caller must append it to the document itself.
     */
    Element save(Document document) {
        Element element = document.createElement(peekElementName());

        element.appendChild(MarketplaceModel.addTextNode(document, IMAGE_URL_ELEMENT, _imageUrl));
        element.appendChild(MarketplaceModel.addTextNode(document, IMAGE_LINK_ELEMENT, _targetUrl));
        element.appendChild(MarketplaceModel.addTextNode(document, TITLE_ELEMENT, _title));
        element.appendChild(MarketplaceModel.addTextNode(document, SUMMARY_ELEMENT, _summary));

        return element;
    }

    /**
     * Assumes no field is null; the constructor and `clear` guarantee this unless a setter stores
     * null.
     */
    boolean isEmpty() {
        String[] values = {_imageUrl, _targetUrl, _title, _summary};
        for (String value : values) {
            if (!value.trim().isEmpty())
                return false;
        }
        return true;
    }

    void clear() {
        _imageUrl = _targetUrl = _title = _summary = "";
    }
}
