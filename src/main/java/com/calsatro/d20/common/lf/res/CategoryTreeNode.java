package com.calsatro.d20.common.lf.res;

import com.calsatro.d20.LAF;

import java.util.TreeSet;

/**
 * A tree node for a category that holds the IDs of the entities placed in it.
 */
public class CategoryTreeNode extends LAF.Tree.IconOverrideTreeNode {
    /**
     * IDs are unique and kept ascending. accessItems returns this live set, not a copy.
     */
    private final TreeSet<Short> items = new TreeSet<>();

    public CategoryTreeNode(String category) {
        super( category, LAF.Icons.loadFolder());
    }

    public void placeItem( short item ) {
        this.items.add( new Short( item ) );
    }

    public boolean hasItem( short item ) {
        return this.items.contains( new Short( item ) );
    }

    public TreeSet<Short> accessItems()
    {
        return items;
    }
}
