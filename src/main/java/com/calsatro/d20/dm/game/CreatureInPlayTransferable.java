/*
 * Wraps one creature for AWT drag-and-drop or clipboard transfer, offering it as the creature
 * object itself or as its name in plain text. Callers read the two flavors from
 * getTransferDataFlavors, check one with isDataFlavorSupported, then fetch the data with
 * getTransferData.
 */
package com.calsatro.d20.dm.game;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class CreatureInPlayTransferable implements Transferable {
    /**
     * Builds a new flavor on each call; DataFlavor equality compares MIME types, so separate
     * instances of this flavor still compare equal.
     */
    public static DataFlavor flavorCreatureInPlay(){
        return new DataFlavor(CreatureInPlay.class, "Creature In Play");
    }
    private static DataFlavor[] flavors =
            new DataFlavor[] {
                flavorCreatureInPlay(),
                DataFlavor.stringFlavor
            };

    private CreatureInPlay creature;

    public CreatureInPlayTransferable(CreatureInPlay creatureInPlay) {
        super();

        creature = creatureInPlay;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        for (int i = 0; i < flavors.length; i++)
            if (flavors[i].equals(dataFlavor))
                return (true);
        return (false);
    }

    public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
        if (isDataFlavorSupported(dataFlavor)) {
            if (dataFlavor.equals(DataFlavor.stringFlavor)) {
                return (creature.getName());
            } else if (dataFlavor.equals(flavorCreatureInPlay())) {
                return (creature);
            }
        } else {
            throw new UnsupportedFlavorException(dataFlavor);
        }

        // Reached only if a flavor passes the support check but matches neither branch, which
        // cannot happen while the array holds just these two flavors.
        throw new IllegalStateException("Unsupported data type");
    }
}
