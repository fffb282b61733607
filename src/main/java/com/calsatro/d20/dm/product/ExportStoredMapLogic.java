/*
 * Supplies the map specifics for the stored-object export. References come from the product's map
 * library asset, and files use the d20_map extension in a maps folder. Each map's RES dependencies
 * are gathered before its XML is written.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.res.server.ResExportables;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.Collections;
import java.util.List;

final class ExportStoredMapLogic extends ExportStoredRefLogic<DMMapModel, StoredMapReference> {

	@Override
	protected List<StoredMapReference> rallyReferences(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		return MapLibraryProductAssetVC.readReferences( dm, blueprint );
	}

	@Override
	protected String defineExtension() {
		return "d20_map";
	}

	@Override
	protected String defineCategory() {
		// Unlike the creature and handout categories, this one is plural. It names both the export
		// subfolder and the folder inside each packed file.
		return "maps";
	}

	@Override
	protected String deriveName(StoredMapReference ref) {
		return ref.getMapName();
	}

	@Override
	protected String deriveName(DMMapModel encryptable) {
		return encryptable.getName();
	}

	@Override
	protected boolean hasExportables() {
		return true;
	}

	@Override
	protected void populateExportables(DMMapModel encryptable, ResExportables exportables) {
		Console_MapLibrary.populateExportablesForMap(Collections.singletonList(encryptable), exportables);
	}
}
