/*
 * Resource asset view for item tokens. It reads the blueprint's item paths into a new list, so
 * later edits to the view don't change the model's list, and it writes the current items back as
 * item paths.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.List;

final class ItemRESProductAssetVC extends RESProductAssetVC {

	@Override
	protected String peekType() {
		return "Item Token";
	}

	@Override
	protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel model)
			throws UserVisibleException {
		return new ArrayList<String>(model.getItemPaths());
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel model) {
		model.setItemPaths(peekItems());
	}

	@Override
	protected String peekCategory() {
		return "ITEM";
	}

}
