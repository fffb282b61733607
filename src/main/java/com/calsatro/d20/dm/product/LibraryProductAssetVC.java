/*
 * Base for asset views that pick stored library objects, referenced by short ID, for a product.
 * The candidates are the subclass's full list with encrypted references filtered out. The table's
 * name and module columns come from the subclass's resolve hooks. Saving turns the selected
 * references into short IDs and hands them to the subclass overload. Loading matches stored IDs
 * back against a full reference list.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.storedobject.StoredObjectRef;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class LibraryProductAssetVC<R extends CryptUtil.Encryptable, T extends StoredObjectRef<R>>
		extends TabularProductAssetVC<T> {


	protected abstract String resolveName(T ref);

	protected abstract String resolveModule(T ref);

	@Override
	protected final AbstractTableModelBackedByList<T> buildTableModel() {
		return new LibraryEntityTableModel();
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel model) {
		List<T> items = peekItems();
		// IDs keep the selection's order, one per selected reference, so duplicates in the
		// selection stay duplicated.
		List<Short> ids = new ArrayList<Short>(items.size());
		for (T ref: items)
			ids.add(ref.accessIDAsShort());

		writeToBlueprint(model, ids);
	}

	protected abstract void writeToBlueprint(ProductBlueprintModel model, List<Short> items);

	@Override
	protected final List<T> availableItems(DM dm)
			throws UserVisibleException {
		// Only unencrypted references are offered. For example, a full list of four with one
		// encrypted yields three candidates.
		List<T> all = allItems(dm);
		List<T> available = new ArrayList<T>(all.size());
		for (T ref: all)
			if (!ref.isEncrypted())
				available.add(ref);

		return available;
	}

	protected abstract List<T> allItems(DM dm)
			throws UserVisibleException;

	@Override
	protected final List<T> removeSuperfluousItems(List<T> all, List<T> available) {
		// Returns the references in all that are not in available; when available came from
		// availableItems, these are the encrypted ones. removeAll compares through the references'
		// equals.
		List<T> rval = new ArrayList<T>(all);
		rval.removeAll(available);
		return rval;
	}

	static <T extends StoredObjectRef<?>> List<T> readReferences(List<T> items,
			List<Short> ids)
			throws UserVisibleException {
		// A set gives constant-time lookups and ignores duplicate IDs, and the output order
		// follows items, not ids. For example, items with IDs 3, 5 and 7 and ids [7, 3, 9] give
		// the references for 3 and then 7; the 9 is ignored.
		Set<Short> set = new HashSet<Short>(ids);
		List<T> found = new ArrayList<T>(set.size());
		for (T ref: items)
			if (set.contains(ref.accessIDAsShort()))
				found.add(ref);

		return found;
	}

	private class LibraryEntityTableModel extends AbstractTableModelBackedByList<T> {

		public Object resolveValue(T ref, int column) {
			// Column indices match declareColumns: 0 is the name and 1 is the module. Any other
			// index shows "?".
			switch (column) {
			case 0:
				return resolveName(ref);

			case 1:
				return resolveModule(ref);

			default:
				return "?";
			}
		}

		@Override
		public String[] declareColumns() {
			return new String[] {"Name", "Module"};
		}

	}

}
