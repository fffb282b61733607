/*
 * Holds one banner's image URL and target URL and converts them to and from a DOM element. load
 * reads the imageUrl and targetUrl children of a node and leaves a field unchanged when its child
 * is absent. save writes a "banner" element containing both values through
 * MarketplaceModel.addTextNode.
 */
package com.calsatro.d20.common.live.content.manage;

import com.lorbenix.common.control.exception.UserVisibleException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class BannerModel {
    private static final String IMAGE_URL_TAG = "imageUrl";
    private static final String TARGET_URL_TAG = "targetUrl";

    private String _imageUrl;

    private String _targetUrl;

    /**
     * Both URLs start as empty strings; this is the state BannersArea uses for a newly added
     * banner.
     */
    BannerModel() {
        this("", "");
    }

    BannerModel(String imageUrl, String targetUrl) {
        this._imageUrl = imageUrl;
        this._targetUrl = targetUrl;
    }

    public String getImageUrl() {
        return this._imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this._imageUrl = imageUrl;
    }

    public String getTargetUrl() {
        return this._targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this._targetUrl = targetUrl;
    }

    /**
     * Scans only direct children and ignores other names. If a tag appears twice, the later one
     * wins. getTextContent also gathers text from nested descendants.
     */
    void load(Node target) throws UserVisibleException {
        NodeList children = target.getChildNodes();

        int childCount = children.getLength();

        for (int i = 0; i < childCount; i++) {
            Node child = children.item(i);
            String childName = child.getNodeName();
            if (IMAGE_URL_TAG.equals(childName)) {
                this._imageUrl = child.getTextContent();
            } else if (TARGET_URL_TAG.equals(childName)) {
                this._targetUrl = child.getTextContent();
            }
        }
    }

    /**
     * Writes imageUrl before targetUrl. The element is created by owner but not attached to it;
     * the caller appends it.
     */
    Element save(Document owner) {
        Element elem = owner.createElement("banner");
        elem.appendChild(
                MarketplaceModel.addTextNode(owner, IMAGE_URL_TAG, this._imageUrl));
        elem.appendChild(
                MarketplaceModel.addTextNode(owner, TARGET_URL_TAG, this._targetUrl));

        return elem;
    }

    @Override
    public String toString() {
        return "imageUrl: " + this._imageUrl + "; targetUrl: " + this._targetUrl;
    }
}
