/*
 * Holds, for one category, a map from old entity IDs to new ones. The map is filled through the
 * constructor or the add methods and then used to translate an old ID into its new one.
 */
package com.calsatro.res.server;

import com.calsatro.res.UnknownEntityException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CategoryImportEntities {
    private final String category;
    private final HashMap<Short,Short> mapping;

    public CategoryImportEntities(String category) {
        this(category, Collections.EMPTY_MAP);
    }

    public CategoryImportEntities(String category, Map<Short,Short> mapping) {
        this.category = category;
        this.mapping = new HashMap<Short,Short>(mapping);
    }

    /**
     * A repeated oldID replaces its earlier mapping.
     */
    public void addMapping(short oldID, short newID) {
        this.mapping.put(oldID,newID);
    }

    public void addMappings(Map mapping) {
        this.mapping.putAll(mapping);
    }

    public Map<Short,Short> getMapping() {
        return Collections.unmodifiableMap(this.mapping);
    }

    /**
     * An oldID with no entry raises UnknownEntityException naming both the ID and the category,
     * instead of returning a default. For example, with only 3→7 mapped, passing 3 returns 7 and
     * passing 4 throws.
     */
    public short getNewIDFromOldID(short oldID) throws UnknownEntityException {
        Short newID = this.mapping.get(new Short(oldID));
        if( null == newID )
            throw new UnknownEntityException( "No mapping was found for oldID: " + oldID + " in category: " + this.category );
        return newID.shortValue();
    }
}
