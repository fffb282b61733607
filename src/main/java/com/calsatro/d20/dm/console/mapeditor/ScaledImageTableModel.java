/*
 * Backs the table of auto-scaling map images: one row per image, with a visibility button, an
 * editable name, a sticky button, an editable width and height, and a lock button. Cell values
 * come from resolveValue, which maps the column indexes in C to image properties. Toggle buttons
 * are cached per row and evicted when clicked, so the next read rebuilds them with the other icon.
 * Edits to name or size are written back to the image, and size and visibility changes redraw the
 * DM's map view.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.table.ButtonizedTableValue;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

final class ScaledImageTableModel extends VizAndLockTableModel<AutoScalingImage> {

    private final DM dm;

    /**
     * The DM supplies the map view that is redrawn after visibility and size changes.
     */
    ScaledImageTableModel(DM dm) {
        this.dm = dm;
        this.stickyCache = new HashMap<AutoScalingImage, ButtonizedTableValue>();
    }

    public String[] declareColumns() {
        return C.ALL;
    }

    /**
     * Button columns return cached ButtonizedTableValue objects rather than plain values. Width
     * and height are read live from the image's footprint rectangle, and any index outside C
     * yields "?".
     */
    @Override
    public Object resolveValue(AutoScalingImage row, int column) {
        switch (column) {
            case C.VIZ: return resolveViz(row);
            case C.NAME: return row.getName();
            case C.STICKY: return resolveSticky(row);
            case C.W: return row.getFootprint().width;
            case C.H: return row.getFootprint().height;
            case C.LOCK: return resolveLock(row);
            default: return "?";
        }
    }

    /**
     * Sticky buttons keyed by image. A HashMap, so lookups depend on the image's equals and
     * hashCode.
     */
    private final Map<AutoScalingImage, ButtonizedTableValue> stickyCache;

    /**
     * Returns the cached button if there is one; otherwise builds a "sticky" or "unsticky" icon
     * from the image's current state and caches it.
     */
    private ButtonizedTableValue resolveSticky(final AutoScalingImage row) {
        ButtonizedTableValue cachedVal = this.stickyCache.get(row);
        if (null != cachedVal)
            return cachedVal;

        // Clicking flips the image's sticky flag and drops its cache entry, so the next
        // resolveSticky builds the opposite icon and tooltip.
        final class ToggleAction extends AbstractAction {
            ToggleAction(String desc) {
                putValue(SHORT_DESCRIPTION, desc);
            }
            public void actionPerformed(ActionEvent evt) {
                final boolean wasSticky = row.isSticky();
                row.setSticky(!wasSticky);
                stickyCache.remove(row);
            }
        }

        ButtonizedTableValue butTabVal;
        if (row.isSticky())
            butTabVal = new ButtonizedTableValue(LAF.Button.png("sticky", new ToggleAction("This Tile is sticky.")));
        else
            butTabVal = new ButtonizedTableValue(LAF.Button.png("unsticky", new ToggleAction("This Tile is not sticky.")));
        this.stickyCache.put(row, butTabVal);

        return butTabVal;
    }

    @Override
    protected boolean isItemVisible(AutoScalingImage item) {
        return item.determineIfItemIsVisible();
    }

    /**
     * Marks the map buffer dirty before refreshing, so the redraw shows or hides the image rather
     * than reusing the old buffer.
     */
    @Override
    protected void toggleVisibility(AutoScalingImage item) {
        item.toggleVisibility();
        GenericMapView mapView = this.dm.accessMapView();
        mapView.makeBufferDirty();
        mapView.refresh();
    }

    @Override
    protected boolean isItemLocked(AutoScalingImage item) {
        return item.isLocked();
    }

    @Override
    protected void toggleLocked(AutoScalingImage item) {
        item.setLocked(!item.isLocked());
    }

    /**
     * Every image passes the filter, whatever the text.
     */
    @Override
    protected boolean acceptsFilter(AutoScalingImage item, String filterText) {
        return true;
    }

    /**
     * Only the name, width and height cells accept typed edits; the three button columns do not.
     */
    public boolean isCellEditable(int row, int column) {
        switch (column) {
            case C.NAME:
            case C.W:
            case C.H:
                return true;
            default:
                return false;
        }
    }

    /**
     * A name edit stores aValue's text directly. Any other column is parsed as an integer and
     * applied to the footprint, then the map is redrawn. For example, typing "12" in the W column
     * sets the width to 12 and keeps the height.
     */
    public void setValueAt(Object aValue, int row, int column) {
        AutoScalingImage scaledItem = accessRow(row);
        if (C.NAME == column) {
            scaledItem.setName(aValue.toString());
        } else {
            try {
                // Text such as "abc" throws here, before the footprint is touched, so the catch
                // below logs it and the image keeps its size with no redraw.
                int value = Integer.parseInt(aValue.toString());
                Rectangle foot = scaledItem.getFootprint();
                switch (column) {
                    case C.W:
                        foot.width = value;
                        break;
                    case C.H:
                        foot.height = value;
                        break;
                    default:
                        break;
                }
                scaledItem.setFootprint(foot);
                GenericMapView gmv = this.dm.accessMapView();
                gmv.makeBufferDirty();
                gmv.refresh();
            } catch (Exception e) {
                LoggingManager.severe(ScaledImageTableModel.class, "Failed to parse column: " + column + " for value: " + aValue, e);
            }
        }
    }

    /**
     * Column indexes and their headers; the position of each header in ALL must match its index
     * constant. The three button columns (VIZ, STICKY, LOCK) have blank headers.
     */
    interface C {
        final String[] ALL = new String[]{"", "Name", "", "W", "H", ""};

        final int VIZ = 0;
        final int NAME = 1;
        final int STICKY = 2;
        final int W = 3;
        final int H = 4;
        final int LOCK = 5;
    }
}
