/*
 * Immutable snapshot of a mouse event on a MultiSortTable: the point, screen location, click count
 * and button, the view and model cell, the model value, and the pointer's offset inside the cell
 * together with the cell's size. If either model index is negative, value is null and the geometry
 * fields are zero, which isValid reports.
 */
package com.calsatro.lf.table;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public final class TableClick {
    public final MultiSortTable table;

    public final Point mouseAt;

    private final Point screenLocation;

    public final int clickCount;

    public final int button;

    public final int viewColumn;

    public final int viewRow;

    public final int modelColumn;

    public final int modelRow;

    public final Object value;

    public final int cellX;

    public final int cellY;

    public final int cellW;

    public final int cellH;

    public TableClick(final MultiSortTable table, final MouseEvent evt) {
        this.table = table;
        mouseAt = evt.getPoint();
        screenLocation = evt.getLocationOnScreen();
        clickCount = evt.getClickCount();
        button = evt.getButton();

        viewColumn = table.columnAtPoint(mouseAt);
        viewRow = table.rowAtPointBackdoor(mouseAt);
        modelColumn = table.convertColumnIndexToModel(viewColumn);
        modelRow = table.convertRowIndexToModel(viewRow);
        if (modelRow < 0 || modelColumn < 0) {
            value = null;
            cellX = 0;
            cellY = 0;
            cellW = 0;
            cellH = 0;

        } else {
            value = table.getModel().getValueAt(modelRow, modelColumn);
            Rectangle cellRect = table.getCellRect(viewRow, viewColumn, true);
            // Offset inside the cell: a pointer at x 130 over a cell starting at x 100 gives cellX
            // 30.
            cellX = mouseAt.x - cellRect.x;
            cellY = mouseAt.y - cellRect.y;
            // Width comes from the column model and height from this row's own height, so rows of
            // different heights are measured correctly.
            cellW = table.getColumnModel().getColumn(viewColumn).getWidth();
            cellH = table.getRowHeight(viewRow);
        }
    }

    public boolean isValid() {
        return modelRow >= 0 && modelColumn >= 0;
    }

    /**
     * Compares view indices only; null returns false, so a release with no recorded press never
     * matches.
     */
    public boolean isSameCell(TableClick post) {
        if (null == post) return false;

        return viewRow == post.viewRow && viewColumn == post.viewColumn;
    }

    public boolean isSingle() {
        return clickCount == 1;
    }

    public boolean isDouble() {
        return clickCount == 2;
    }

    public boolean isLeft() {
        return button == MouseEvent.BUTTON1;
    }

    public boolean isRight() {
        return button == MouseEvent.BUTTON3;
    }

    /**
     * Converts the event's screen point into the parent's coordinates: screen 500,300 with the
     * parent at 450,200 gives 50,100. The parent must be showing, or getLocationOnScreen throws.
     */
    public Point resolvePopupLocation() {
        Point loc = table.getParent().getLocationOnScreen();
        loc.x = screenLocation.x - loc.x;
        loc.y = screenLocation.y - loc.y;

        return loc;
    }
}
