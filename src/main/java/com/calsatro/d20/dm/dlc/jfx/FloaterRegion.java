/*
 * Lays out one base node to fill the whole region and optionally floats a top node and a bottom
 * node over it. Each floating node is centred horizontally at its preferred size and pushed past
 * the region's edge by overlap. pokeTop and pokeBottom swap those floating nodes in or out, while
 * the constructor's child stays first in the children list.
 */
package com.calsatro.d20.dm.dlc.jfx;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Region;

import org.apache.log4j.Logger;

public class FloaterRegion extends Region {
    private static final Logger LOG = Logger.getLogger(FloaterRegion.class);
    private Node topNode;
    private Node bottomNode;
    /**
     * The distance, in pixels, by which the top node rises above the region and the bottom node
     * drops below it.
     */
    private final double overlap;

    public FloaterRegion(Node child, double overlap) {
        this.overlap = overlap;
        getChildren().add(child);
    }

    /**
     * Removes the current node if any and appends the requested one, returning it to be stored.
     * Passing null just removes, and appending keeps the base child at index 0.
     */
    private Node replaceChild(Node current, Node requested) {
        ObservableList<Node> children = getChildren(); 
        if (null != current)
            children.remove(current);
        if (null != requested)
            children.add(requested);
        return requested;
    }

    public void pokeTop(Node top) {
        this.topNode = replaceChild(this.topNode, top);
    }

    public void pokeBottom(Node bottom) {
        this.bottomNode = replaceChild(this.bottomNode, bottom);
    }

    @Override
    protected void layoutChildren() {
        ObservableList<Node> children = getChildren();
        if (children.size() > 0) {
            double width = getWidth();
            double height = getHeight();
            // Index 0 is treated as the base node; it stays there because floating nodes are only
            // ever appended after it.
            layoutInArea(children.get(0), 0.0d, 0.0d, width, height, 0.0d, HPos.CENTER, VPos.CENTER);
            if (null != this.topNode) {
                Node node = this.topNode;
                double prefWidth = node.prefWidth(0.0d);
                double prefHeight = node.prefHeight(0.0d);
                // Horizontal centring: a 100-pixel-wide top node in a 500-pixel region starts at x
                // 200.
                double alignWidth = (width - prefWidth) / 2.0d;
                // A y of minus overlap lifts the top node partly above the region's top edge.
                layoutInArea(node, alignWidth, 0.0d - this.overlap, prefWidth, prefHeight, 0.0d, HPos.CENTER, VPos.CENTER);
            }
            if (null != this.bottomNode) {
                Node node2 = this.bottomNode;
                double prefWidth2 = node2.prefWidth(0.0d);
                double prefHeight2 = node2.prefHeight(0.0d);
                double alignWidth2 = (width - prefWidth2) / 2.0d;
                // The bottom node's top is height minus its preferred height plus overlap. In a
                // 300-pixel-tall region with a 40-pixel node and overlap 10, it sits at y 270,
                // hanging 10 pixels below.
                layoutInArea(node2, alignWidth2, (height - prefHeight2) + this.overlap, prefWidth2, prefHeight2, 0.0d, HPos.CENTER, VPos.CENTER);
                return;
            }
            return;
        }
        LOG.warn("Does not contain at least 1 child as expected");
    }
}
