/*
 * Supplies the creature-token hooks for RESProductAssetVC: its items are the blueprint's CTR path
 * list, labelled "Creature Token" and filed under the "CTR" resource category.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.List;

final class CreatureRESProductAssetVC extends RESProductAssetVC {

    @Override
    protected String peekType() {
        return "Creature Token";
    }

    @Override
    protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
        // Returns a copy, so edits made in the view reach the blueprint only through
        // writeToBlueprint.
        return new ArrayList<>(blueprint.getCtrPaths());
    }

    @Override
    protected void writeToBlueprint(ProductBlueprintModel model) {
        model.setCtrPaths(peekItems());
    }

    @Override
    protected String peekCategory() {
        return "CTR";
    }
}
