/*
 * Collects the set of short entity IDs to export for one category. Constructors copy the given IDs
 * into a private HashSet, so duplicates collapse and later changes to the caller's collection do
 * not reach it.
 */
package com.calsatro.res.server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CategoryExportEntities {
    private final String category;
    private final HashSet<Short> ids;

    public CategoryExportEntities(String category) {
        this(category, Collections.EMPTY_SET);
    }

    public CategoryExportEntities(String category, Collection<Short> ids) {
        this.category = category;
        this.ids = new HashSet<Short>(ids);
    }

    public String getCategory() {
        return this.category;
    }

    public void addID(short id) {
        this.addIDs(Collections.singleton(new Short(id)));
    }

    public void addIDs(Collection<Short> ids) {
        this.ids.addAll(ids);
    }

    public Set<Short> getIDs() {
        // This is a read-only view of the live set rather than a copy, so IDs added later through
        // addID or addIDs show up in it.
        return Collections.unmodifiableSet(this.ids);
    }
}
