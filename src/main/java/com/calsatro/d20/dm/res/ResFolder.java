/*
 * Folder entry for the resource tree, shown with the folder icon. A folder not marked established
 * displays a ' [new]' suffix; the public constructor marks folders established.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.d20.LAF;

import javax.swing.ImageIcon;

public final class ResFolder extends ResTreeObject {

    final boolean _established;

    public ResFolder(final String name) {
        this(name, true);
    }

    ResFolder(final String name, final boolean established) {
        super(name);
        this._established = established;
    }

    public ImageIcon peekIcon() {
        return LAF.Icons.loadFolder();
    }

    @Override
    protected String peekBaseName() {
        final StringBuilder sb = new StringBuilder(getName());

        if (!this._established)
            sb.append(" [new]");

        return sb.toString();
    }
}
