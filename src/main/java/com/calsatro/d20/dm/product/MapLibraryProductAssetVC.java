/*
 * Adapts the generic library asset view to maps. Names and module names come from each
 * StoredMapReference, and the candidates are every map stored in the DM. The blueprint keeps the
 * chosen maps as a list of Short ids, which readReferences reads back and writeToBlueprint
 * replaces as a whole.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

final class MapLibraryProductAssetVC extends LibraryProductAssetVC<DMMapModel, StoredMapReference> {

	@Override
	protected String resolveName(StoredMapReference item) {
		return item.getMapName();
	}

	@Override
	protected String resolveModule(StoredMapReference item) {
		return item.getMapModuleName();
	}

	@Override
	protected String peekType() {
		return "Map";
	}

	@Override
	protected List<StoredMapReference> allItems(DM dm) throws UserVisibleException {
		return dm.accessStoredMaps();
	}

	/**
	 * Static, so callers can resolve a blueprint's map ids against the DM's stored maps without an
	 * instance of this view.
	 */
	static List<StoredMapReference> readReferences(DM dm, ProductBlueprintModel model) throws UserVisibleException {
		return readReferences(dm.accessStoredMaps(), model.getMaps());
	}

	@Override
	protected List<StoredMapReference> readFromBlueprint(DM dm, ProductBlueprintModel model) throws UserVisibleException{
		return readReferences(dm,model);
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel model, List<Short> ids) {
		model.setMaps(ids);
	}

}
