/*
 * Offers a single drag-and-drop flavor for an array of creatures but holds no creatures:
 * getTransferData returns null for any flavor, including unsupported ones, without throwing.
 */
package com.calsatro.d20.dm.game;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class MultipleCreatureInPlayTransferable implements Transferable {
    public static DataFlavor flavorMultipleCreatureInPlay() {
        return new DataFlavor(CreatureInPlay[].class, "Multiple Creature In Play");
    }

    private static DataFlavor[] flavors =
            new DataFlavor[] { flavorMultipleCreatureInPlay() };

    public MultipleCreatureInPlayTransferable() {
        super();
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        // Compared against a freshly built flavor; DataFlavor equality by MIME type lets it match
        // the instance stored in the array.
        if (flavorMultipleCreatureInPlay().equals(dataFlavor))
            return (true);
        return (false);
    }

    public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
        return (null);
    }
}
