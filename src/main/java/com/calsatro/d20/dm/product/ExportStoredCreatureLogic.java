/*
 * Supplies the creature specifics for the stored-object export. References come from the product's
 * creature library asset, and files use the d20_ctr extension in a creature folder. Each
 * creature's RES dependencies are gathered before its XML is written.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.res.server.ResExportables;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.Collections;
import java.util.List;

final class ExportStoredCreatureLogic extends ExportStoredRefLogic<CreatureTemplate, StoredCreatureTemplateReference> {

	@Override
	protected List<StoredCreatureTemplateReference> rallyReferences(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		return CreatureLibraryProductAssetVC.readReferences( dm, blueprint );
	}

	@Override
	protected String defineExtension() {
		return "d20_ctr";
	}

	@Override
	protected String defineCategory() {
		return "creature";
	}

	@Override
	protected String deriveName(StoredCreatureTemplateReference ref) {
		return ref.getCreatureName();
	}

	/**
	 * The base export uses this overload for the packed file name, the XML entry name and error
	 * messages.
	 */
	@Override
	protected String deriveName(CreatureTemplate encryptable) {
		return encryptable.getName();
	}

	@Override
	protected boolean hasExportables() {
		return true;
	}

	/**
	 * The single creature is wrapped in a list so the library's bulk exportables routine can be
	 * reused.
	 */
	@Override
	protected void populateExportables(CreatureTemplate encryptable, ResExportables exportables) {
		Console_CreatureLibrary.populateExportablesForCreature(Collections.singletonList(encryptable), exportables);
	}
}
