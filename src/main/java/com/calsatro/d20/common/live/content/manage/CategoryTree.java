/*
 * A named node in a category hierarchy with a mutable child list. It flattens a forest of nodes
 * into full paths joined by "|", for use as category names.
 */
package com.calsatro.d20.common.live.content.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

final class CategoryTree {
    private static final Logger LOG = Logger.getLogger(CategoryTree.class);

    static final String DELIM = "|";

    private final String _name;

    private final List<CategoryTree> _children;

    CategoryTree(String name) {
        this._name = name;
        this._children = new ArrayList<>();
    }

    public String getName() {
        return this._name;
    }

    @SuppressWarnings("SameReturnValue")
    public List<CategoryTree> getChildren() {
        // Returns the live list, so children are added through it.
        return this._children;
    }

    /**
     * Lists paths in pre-order, parent before children. For example, "Gear" with child "Armor",
     * which has child "Light", yields "Gear", "Gear|Armor", "Gear|Armor|Light". An empty list
     * yields an empty vector.
     */
    static Vector<String> flatten(List<CategoryTree> trees) {
        final Vector<String> names = new Vector<>();

        for (CategoryTree tree : trees) {
            flattenInto(tree, "", names);
        }

        return names;
    }

    private static void flattenInto(CategoryTree tree, String prefix, Vector<String> names) {
        final String fullName = prefix + tree.getName();
        names.add(fullName);

        prefix = fullName + DELIM;
        for (CategoryTree child : tree.getChildren()) {
            flattenInto(child, prefix, names);
        }
    }
}
