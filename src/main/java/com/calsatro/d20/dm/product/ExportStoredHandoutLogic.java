/*
 * Supplies the handout specifics for the stored-object export. References come from the product's
 * handout library asset. Each handout is packed as a d20_handout file in a handout folder, with no
 * RES dependencies.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.res.server.ResExportables;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

final class ExportStoredHandoutLogic extends ExportStoredRefLogic<HandoutTemplate, StoredHandoutReference> {

	@Override
	protected List<StoredHandoutReference> rallyReferences(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		return HandoutLibraryProductAssetVC.readReferences( dm, blueprint );
	}

	@Override
	protected String defineExtension() {
		return "d20_handout";
	}

	@Override
	protected String defineCategory() {
		return "handout";
	}

	@Override
	protected String deriveName(StoredHandoutReference ref) {
		return ref.getName();
	}

	/**
	 * This name is used for both the packed file and the XML entry inside it.
	 */
	@Override
	protected String deriveName(HandoutTemplate encryptable) {
		return encryptable.getName();
	}

	@Override
	protected boolean hasExportables() {
		// Returning false makes the base writeEntity skip populateExportables, so its exception is
		// not reached from there.
		return false;
	}

	@Override
	protected void populateExportables(HandoutTemplate encryptable, ResExportables exportables) {
		throw new UnsupportedOperationException("no exportables for handouts");
	}
}
