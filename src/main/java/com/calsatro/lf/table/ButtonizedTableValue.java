/*
 * Wraps an AbstractButton as a table cell value: its tooltip is the button's tooltip, its cursor
 * is a hand, and isHit counts every point in the cell as a hit.
 */
package com.calsatro.lf.table;

import com.calsatro.lf.ui.CursorProvider;
import com.calsatro.lf.ui.TooltipProvider;

import java.awt.Cursor;

import javax.swing.AbstractButton;

/**
 * Table cell value backed by a button; supplies the button's tooltip and a hand cursor.
 */
public class ButtonizedTableValue implements TooltipProvider, CursorProvider {
    private final AbstractButton button;
    /**
     * One cursor instance is shared by every value.
     */
    private static final Cursor cursor = new Cursor(Cursor.HAND_CURSOR);

    public ButtonizedTableValue(AbstractButton b) {
        button = b;
    }

    public AbstractButton getButton() {
        return button;
    }

    /**
     * Always true here; TableClick's cellX, cellY, cellW and cellH allow an override to limit the
     * hit area.
     */
    public boolean isHit(final TableClick cellData) {
        return true;
    }

    @Override
    public String provideTooltip() {
        return button.getToolTipText();
    }

    @Override
    public Cursor provideCursor() {
        return cursor;
    }

    /**
     * Returns the tooltip text, which may be null.
     */
    @Override
    public String toString() {
        return provideTooltip();
    }
}
