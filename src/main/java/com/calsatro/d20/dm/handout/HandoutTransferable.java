/*
 * Wraps a HandoutReference for data transfer, offering it either as the reference object itself or
 * as its name string.
 */
package com.calsatro.d20.dm.handout;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class HandoutTransferable implements Transferable {
    private HandoutReference _reference;

    public static DataFlavor flavorHandoutTemplate() {
        // A new flavor is built on each call. DataFlavor.equals compares MIME type and
        // representation class, so the new instance still matches the one in _flavors.
        return new DataFlavor(HandoutReference.class, "Handout Template");
    }

    private static DataFlavor[] _flavors = new DataFlavor[]{
            flavorHandoutTemplate(),
            DataFlavor.stringFlavor};

    public HandoutTransferable(HandoutReference reference) {
        this._reference = reference;
    }

    public DataFlavor[] getTransferDataFlavors() {
        // Returns the shared static array itself, not a copy.
        return _flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int i = 0; i < _flavors.length; i++) {
            DataFlavor f = _flavors[i];
            if (f.equals(flavor))
                return true;
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);

        // The string flavor gives the reference's name; the handout flavor gives the reference
        // object.
        if (flavor.equals(DataFlavor.stringFlavor))
            return _reference.getName();
        else if (flavor.equals(flavorHandoutTemplate()))
            return _reference;

        // A flavor that is supported but has no branch above ends up here.
        throw new IllegalStateException("Unsupported data type");
    }
}
