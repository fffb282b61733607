/*
 * Supplies the creature-specific hooks for LibraryProductAssetVC. Each item's display name and
 * module come from its stored creature reference, and the type label is "Creature". A blueprint
 * holds its chosen creatures as a list of Short indexes, which reading maps back onto the full
 * list of stored creatures fetched from the DM.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

final class CreatureLibraryProductAssetVC extends LibraryProductAssetVC<CreatureTemplate, StoredCreatureTemplateReference> {

    @Override
    protected String resolveName(StoredCreatureTemplateReference item) {
        return item.getCreatureName();
    }

    @Override
    protected String resolveModule(StoredCreatureTemplateReference item) {
        return item.getCreatureModuleName();
    }

    @Override
    protected String peekType() {
        return "Creature";
    }

    @Override
    protected void writeToBlueprint(ProductBlueprintModel model, List<Short> indexes) {
        model.setCreatures(indexes);
    }

    @Override
    protected List<StoredCreatureTemplateReference> allItems(DM dm) throws UserVisibleException {
        return dm.accessStoredCreatures();
    }

    /**
     * Static, so it can be called without an instance. It fetches the current stored creatures and
     * hands them, with the blueprint's index list, to the two-argument readReferences for the
     * lookup.
     */
    static List<StoredCreatureTemplateReference> readReferences(DM dm, ProductBlueprintModel model) throws UserVisibleException {
        List<StoredCreatureTemplateReference> allRefs = dm.accessStoredCreatures();
        return readReferences(allRefs, model.getCreatures());
    }

    @Override
    protected List<StoredCreatureTemplateReference> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
        return readReferences(dm, blueprint);
    }
}
