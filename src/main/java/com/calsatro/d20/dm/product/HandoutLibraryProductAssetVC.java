/*
 * Supplies the handout-specific pieces of a library asset view. Its table shows each stored
 * handout reference's name and module. Candidates come from the DM's stored handouts. The
 * selection is saved to the blueprint's handout ID list and read back from it.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

final class HandoutLibraryProductAssetVC
		extends LibraryProductAssetVC<HandoutTemplate, StoredHandoutReference> {

	@Override
	protected String resolveName(StoredHandoutReference ref) {
		return ref.getName();
	}

	@Override
	protected String resolveModule(StoredHandoutReference ref) {
		return ref.getModule();
	}

	@Override
	protected String peekType() {
		return "Handout";
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel model, List<Short> items) {
		model.setHandouts(items);
	}

	@Override
	protected List<StoredHandoutReference> allItems(DM dm)
			throws UserVisibleException {
		return dm.accessStoredHandouts();
	}

	/**
	 * Matches the DM's stored handouts against the blueprint's handout IDs, keeping the DM list's
	 * order. An ID with no matching handout is dropped without error. It is static, so callers can
	 * resolve references without a view instance.
	 */
	static List<StoredHandoutReference> readReferences(DM dm, ProductBlueprintModel model)
			throws UserVisibleException {
		return readReferences(dm.accessStoredHandouts(), model.getHandouts());
	}

	@Override
	protected List<StoredHandoutReference> readFromBlueprint(DM dm,
			ProductBlueprintModel model) throws UserVisibleException {
		return readReferences(dm, model);
	}

}
