/*
 * Keeps a product's list of floor tile RES paths under the FLR category. The list is read from the
 * blueprint's floor paths and written back to them.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.List;

final class FloorRESProductAssetVC extends RESProductAssetVC {

	@Override
	protected String peekType() {
		return "Floor Tile";
	}

	@Override
	protected List<String> readFromBlueprint( DM dm, ProductBlueprintModel blueprint ) throws UserVisibleException{
		// The paths are copied into a new list, which reaches the blueprint again only through
		// writeToBlueprint.
		return new ArrayList<String>( blueprint.getFlrPaths() );
	}
	
	@Override
	protected void writeToBlueprint( ProductBlueprintModel blueprint ){
		blueprint.setFlrPaths( peekItems() );
	}

	@Override
	protected String peekCategory() {
		return "FLR";
	}
}
