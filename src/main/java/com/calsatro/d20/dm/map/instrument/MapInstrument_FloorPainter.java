/*
 * Paints tile ids into a floor grid of the displayed map. A plain press paints the clicked cell,
 * and dragging keeps painting each new cell until release. Ctrl-click picks up the id under the
 * cursor, and Shift-click flood-fills from the clicked cell. A preference chooses which of the
 * map's two floor layers is edited. Subclasses supply the type name and react to a picked id
 * through recognizeFetchedID. The id to paint is static, so every painter instance shares it.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapUtil;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public abstract class MapInstrument_FloorPainter extends MapInstrument_Default {

    /**
     * Being static, this value is shared by all painter instances and subclasses.
     */
    private static short _idToPaint;
    /**
     * Set by setIDToPaint so that the next plain press paints even if it lands on the last painted
     * cell.
     */
    private static boolean _idPending;

    private final DM _dm;

    private final Console_Abstract _console;
    protected ImageProvider _imgProvider;

    /**
     * The last painted cell of the current stroke, or null when no stroke is active. Dragging
     * paints only while this is set.
     */
    protected Point _location;

    private Point _hoverCell;

    public MapInstrument_FloorPainter(DM dm, Console_Abstract console) {
        super(dm.accessMapView());
        this._dm = dm;
        this._console = console;
    }

    public void setIDToPaint(short newID) {
        _idPending = true;
        _idToPaint = newID;
    }

    public short getIDToPaint() {
        return _idToPaint;
    }

    @Override
    public boolean cancel() {
        return true;
    }

    @Override
    public Console_Abstract accessLinkedConsole() {
        return _console;
    }

    private short[][] activeFloor() {
        // This preference selects the floor layer; painting, flood fill and pickup all go through
        // this method.
        if (_dm.accessPreferences().areCellsPaintedAbove()) {
            return accessMapView().accessMap().peekFloor();
        } else {
            return accessMapView().accessMap().peekFloor0();
        }
    }

    @Override
    protected void leftPressedLogic(MouseEvent e) {
        Point loc = resolveLocation_Cell(e, false);

        GenericMapView gmv = accessMapView();

        if (loc != null) {
            if (e.isControlDown()) {
                pickIdAt(loc);
            } else if (e.isShiftDown()) {
                short[][] items = activeFloor();
                // A flood fill does not set _location, so it does not start a drag stroke.
                MapUtil.flood(items, loc, _idToPaint);
                gmv.makeBufferDirty();
                gmv.repaint();
            } else {
                // A repeated press on the same cell is skipped unless a new id is pending.
                if (loc.equals(_location) && !_idPending)
                    return;

                _idPending = false;

                short[][] items = activeFloor();

                // The grid is indexed [y][x], and the cell is written and the buffer invalidated
                // only when the value changes.
                if (items[loc.y][loc.x] != _idToPaint) {
                    items[loc.y][loc.x] = _idToPaint;

                    gmv.makeBufferDirty();
                    gmv.repaint();
                }

                _location = loc;
            }
        } else {
            // Here loc is null, so this test only checks whether a stroke was active and ends it
            // when the press is off the grid.
            if (_location != loc) {
                _location = null;
                gmv.repaint_Instrument();
            }
        }
    }

    @Override
    protected void leftReleasedLogic(MouseEvent e) {
        // Releasing the button ends the stroke, so later drags paint nothing until the next plain
        // press.
        _location = null;
    }

    @Override
    protected void mouseMovedLogic(MouseEvent e) {
        _hoverCell = resolveLocation_Cell(e, false);
        accessMapView().repaint_Instrument();
    }

    @Override
    protected void mouseDraggedLogic(MouseEvent e) {
        // A drag with no active stroke does nothing, not even a hover update. This covers drags
        // after Ctrl-click or Shift-click and after leaving the grid.
        if (null == _location)
            return;

        GenericMapView gmv = accessMapView();

        _hoverCell = resolveLocation_Cell(e, false);

        if (_hoverCell != null) {
            // Drag events within the same cell are ignored.
            if (_hoverCell.equals(_location))
                return;

            short[][] items = activeFloor();
            if (items[_hoverCell.y][_hoverCell.x] != _idToPaint) {
                items[_hoverCell.y][_hoverCell.x] = _idToPaint;

                gmv.makeBufferDirty();

                gmv.repaint();
            } else {
                gmv.repaint_Instrument();
            }

            // The cell is remembered so that further drag events inside it are skipped.
            _location = _hoverCell;
        } else {
            // Leaving the grid ends the stroke, and coming back onto it does not resume painting.
            if (_location != _hoverCell)
                _location = null;

            gmv.repaint_Instrument();
        }
    }

    @Override
    public void draw(Graphics2D graphics, GenericMapView gmv) {
        if (_hoverCell != null) {
            Rectangle bounds = gmv.getCellBounds(_hoverCell.x, _hoverCell.y);

            graphics.setColor(D20LF.C.Map.guide());
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    @Override
    public MapInstrumentDropBar_Abstract buildDropBar() {
        MapInstrumentDropBar_Message dropBar = new MapInstrumentDropBar_Message(this, true);
        dropBar.assignMessage("Click and drag to paint; Ctrl-Click to pick up a color; Shift-Click to flood fill");

        return dropBar;
    }

    private void pickIdAt(Point at) {
        short[][] items = activeFloor();
        short newID = items[at.y][at.x];

        // Picking sets the pending flag, so the next plain press paints even on this same cell,
        // and then the subclass is notified.
        setIDToPaint(newID);
        recognizeFetchedID();
    }

    protected abstract void recognizeFetchedID();

    @Override
    public String getName() {
        // The name is "Paint " plus the subclass type with an "s" appended.
        return "Paint " + peekType() + 's';
    }

    protected abstract String peekType();
}
