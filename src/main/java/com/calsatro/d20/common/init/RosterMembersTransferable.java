/*
 * Wraps a list of roster-member UINs for drag and drop within one JVM. It offers and accepts a
 * single flavor, FLAVOR, and any other flavor is refused.
 */
package com.calsatro.d20.common.init;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;

/**
 * Carries the UINs (Long) of roster members dragged out of the roster, as one list.
 */
public class RosterMembersTransferable implements Transferable {
	/**
	 * The JVM-local object type hands the list over within the same JVM rather than as serialized
	 * data.
	 */
	public static final DataFlavor FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.ArrayList", "Roster Members");

	private final ArrayList uins;

	public RosterMembersTransferable(ArrayList uins) {
		this.uins = uins;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return FLAVOR.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		// Returns the stored list itself, so the drop side gets the same list object the drag side
		// passed in.
		return this.uins;
	}
}
