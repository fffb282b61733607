/*
 * Lets the DM draw or erase walls and doors by dragging between grid vertices. A press records the
 * start vertex, and a release commits a segment from there to the release vertex. applySegment
 * either removes walls along the segment or adds one made by the current Builder, then refreshes
 * the console and the wall buffer. assignToWall, assignToDoor and assignToEraser switch the mode,
 * and the instrument starts in erase mode with no builder. draw paints a marker at the hovered
 * vertex, a preview from the drag start, and any selected walls in red.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.wall.GenericMapDoor;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Draw;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class MapInstrument_Draw extends MapInstrument_Default {

    private final Console_Draw _console;
    /**
     * This starts true, so segments erase until assignToWall or assignToDoor is called.
     */
    private boolean _erasing;

    /**
     * The builder stays null until a wall or door mode is chosen. Eraser mode keeps the last
     * builder, but applySegment skips it.
     */
    private Builder _builder;

    private Point _dragStart;
    private Point _dragEnd;

    private Point _hoverCell;
    /**
     * Walls to highlight in red, supplied through assignSelectedWalls.
     */
    private GenericMapWall[] _selectedWalls;

    public MapInstrument_Draw(DM dm, Console_Draw console) {
        super(dm.accessMapView());
        _console = console;
        _erasing = true;
    }

    @Override
    public String getName() {
        return "Draw Walls & Doors";
    }

    @Override
    public boolean cancel() {
        // It is safe to shut off whenever.
        return true;
    }

    @Override
    public Console_Abstract accessLinkedConsole() {
        return _console;
    }

    @Override
    protected void leftPressedLogic(MouseEvent e) {
        Point loc = resolveLocation_Vertex(e, false);

        if (loc != null) {
            // Pressing the vertex that is already the start keeps it.
            if (loc.equals(_dragStart))
                return;

            _dragStart = loc;
        } else {
            _dragStart = null;
        }
    }

    @Override
    protected void leftReleasedLogic(MouseEvent e) {
        Point loc = resolveLocation_Vertex(e, false);

        // commitSegment ignores a release off the grid and a zero-length segment.
        commitSegment(loc);

        // The drag state is cleared after every release, so each press-and-release adds or removes
        // at most one segment.
        _dragStart = null;
        _dragEnd = null;
        accessMapView().repaint_Instrument();
    }

    @Override
    protected void mouseMovedLogic(MouseEvent e) {
        _hoverCell = resolveLocation_Vertex(e, false);
        accessMapView().repaint_Instrument();
    }

    private void commitSegment(Point loc) {
        if (loc == null) {
            accessMapView().repaint_Instrument();
            return;
        }

        // Without a start vertex, or with the release on the start vertex, nothing is applied and
        // only the overlay repaints.
        if (_dragStart == null || loc.equals(_dragStart)) {
            accessMapView().repaint_Instrument();
            return;
        }

        _dragEnd = loc;
        applySegment();

        // The committed end becomes the new start, although the release handler then clears it.
        _dragStart = loc;
        accessMapView().repaint_Instrument();
    }

    @Override
    protected void mouseDraggedLogic(MouseEvent e) {
        _hoverCell = resolveLocation_Vertex(e, false);
        accessMapView().repaint_Instrument();
    }

    private void drawPreview(Graphics2D g2, int x1, int y1, int x2, int y2) {
        // A preview needs a builder and a non-zero length. In erase mode it shows the shape of the
        // last chosen builder.
        if ((x1 != x2 || y1 != y2) && _builder != null) {
            GenericMapWall preview = _builder.build(x1, y1, x2, y2);
            preview.draw(g2, accessMapView(), false);
        }
    }

    @Override
    public void draw(Graphics2D graphics, GenericMapView view) {
        // Drawing goes through a copy so colour changes do not leak into the caller's Graphics2D,
        // and the copy is disposed in finally.
        Graphics2D clone = (Graphics2D) graphics.create();
        try {
            if (_hoverCell != null) {
                Rectangle bounds = view.getCellBounds(_hoverCell.x, _hoverCell.y);
                // Shifting by half a cell centres the marker on the cell's top-left corner, which
                // is the vertex. For example, a 40-pixel cell at x=80 gives a box from 60 to 100,
                // centred on 80.
                bounds.x -= bounds.width / 2;
                bounds.y -= bounds.height / 2;

                D20ImageEffects.drawOriginOfVector(clone, accessMapView(), bounds);
            }

            // The hovered vertex serves as the live end of the segment being dragged.
            if (_dragStart != null && _hoverCell != null) {
                clone.setColor(D20LF.C.Map.guide());
                drawPreview(clone, _dragStart.x, _dragStart.y, _hoverCell.x, _hoverCell.y);
            }

            if (_selectedWalls != null) {
                clone.setColor(Color.RED);
                for (int i = 0; i < _selectedWalls.length; i++) {
                    _selectedWalls[i].draw(clone, view, false);
                }
            }

        } finally {
            clone.dispose();
        }
    }

    private void applySegment() {
        GenericMapView view = accessMapView();
        DMMapModel map = (DMMapModel) view.accessMap();

        if (_erasing) {
            // Erasing removes walls by segment coordinates, so no builder is needed.
            map.removeWall(_dragStart.x, _dragStart.y, _dragEnd.x, _dragEnd.y);
        } else {
            map.addWall(_builder.build(_dragStart.x, _dragStart.y, _dragEnd.x, _dragEnd.y));
        }
        _console.refresh();
        // Only the wall layer of the view's buffer is invalidated.
        view.makeBufferDirty_WallsOnly();
    }

    /**
     * The builder subclasses pick whether a segment becomes a plain wall or a door.
     */
    private abstract class Builder {
        protected abstract GenericMapWall build(int x1, int y1, int x2, int y2);
    }

    private class Builder_Wall extends Builder {
        @Override
        protected GenericMapWall build(int x1, int y1, int x2, int y2) {
            return new GenericMapWall(x1, y1, x2, y2);
        }
    }

    private class Builder_Door extends Builder {
        @Override
        protected GenericMapWall build(int x1, int y1, int x2, int y2) {
            return new GenericMapDoor(x1, y1, x2, y2);
        }
    }

    public void assignSelectedWalls(GenericMapWall[] pisWalls) {
        this._selectedWalls = pisWalls;
    }

    public void assignToWall() {
        _erasing = false;
        _builder = new Builder_Wall();
    }

    public void assignToDoor() {
        _erasing = false;
        _builder = new Builder_Door();
    }

    public void assignToEraser() {
        _erasing = true;
    }

    @Override
    public MapInstrumentDropBar_Abstract buildDropBar() {
        MapInstrumentDropBar_Message dropBar = new MapInstrumentDropBar_Message(this, true);
        dropBar.assignMessage("Drag with left button to draw");
        return dropBar;
    }
}
