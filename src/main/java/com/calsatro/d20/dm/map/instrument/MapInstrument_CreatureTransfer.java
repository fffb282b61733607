/*
 * Moves a group of creatures onto whichever map is displayed and places them around the cell where
 * the left button is released. The constructor records each creature's position relative to the
 * first creature in the list. On release, leftReleasedLogic takes each creature not in limbo off
 * its current map, adds every creature to the displayed map, and then places each one at the
 * clicked cell plus its stored offset. Mouse moves and drags track the hovered cell so that draw
 * can mark it as the target. A successful drop dismisses the instrument.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapInstrument_CreatureTransfer extends MapInstrument_Default {

    private final DM _dm;
    /**
     * Creatures to transfer. Their order must match _offsets, because the drop walks both lists in
     * step.
     */
    private List _creatures;

    private Point _hoverCell;

    /**
     * Offset of each creature from the first creature's location, in list order, so entry 0 is
     * always (0,0).
     */
    private ArrayList _offsets;

    public MapInstrument_CreatureTransfer(DM dm, List creatures) {
        super(dm.accessMapView());
        this._dm = dm;
        this._creatures = creatures;

        this._offsets = new ArrayList(_creatures.size());
        this._offsets.add(new Point(0, 0));

        // next() is called without a check, so the list must hold at least one creature, and an
        // empty list throws here. For example, a first creature at (5,5) and a second at (7,4)
        // give the offsets (0,0) and (2,-1).
        Iterator iter = creatures.iterator();
        Point initPos = ((CreatureInPlay) iter.next()).getLocation();

        while (iter.hasNext()) {
            CreatureInPlay cip = (CreatureInPlay) iter.next();
            Point pos = cip.getLocation();
            _offsets.add(new Point(pos.x - initPos.x, pos.y - initPos.y));
        }
    }

    @Override
    public String getName() {
        return "Creature Transfer";
    }

    @Override
    public boolean cancel() {
        return true;
    }

    @Override
    protected void leftPressedLogic(MouseEvent e) {
        //NIL
    }

    /**
     * Moves each creature from its current map onto the displayed map, keeping their relative positions
     */
    @Override
    protected void leftReleasedLogic(MouseEvent e) {
        // This is null when the button is released off the grid; then nothing moves and the
        // instrument stays active.
        Point target = resolveLocation_Cell(e, false);

        if (target != null) {
            GenericMapView gmv = accessMapView();
            DMMapModel map = (DMMapModel) gmv.accessMap();

            Point loc = null;

            Iterator iter = _creatures.iterator();

            while (iter.hasNext()) {
                CreatureInPlay cip = (CreatureInPlay) iter.next();

                // Creatures in limbo are on no map, so only the others are removed first. A failed
                // removal is only logged, and the creature is still added to the displayed map
                // below.
                if (!cip.inLimbo()) {
                    //remove first
                    try {
                        _dm.accessMaps().getMapByUIN(cip.getMapUIN()).removeCreature(cip);
                    } catch (Exception ex) {
                        LoggingManager.severe(MapInstrument_CreatureTransfer.class, "Failed to remove creature: " + cip + " from map: " + cip.getMapName());
                    }
                }

                //then add
                map.addCreature(cip, new Point(0, 0));
            }

            // Positions are assigned only after every creature has been added to the map. With a
            // target of (10,3) and an offset of (2,-1), that creature lands on (12,2).
            iter = _offsets.iterator();
            for (Object creature : this._creatures) {
                CreatureInPlay cip = (CreatureInPlay) creature;

                // A fresh copy is needed because translate changes the point in place, which would
                // shift the target for the creatures that follow.
                loc = new Point(target);

                Point offset = (Point) iter.next();
                loc.translate(offset.x, offset.y);

                gmv.assignMobLocation(cip, loc);
            }
            gmv.refresh();

            // The instrument is dismissed only after a drop onto a valid cell.
            gmv.accessApp().accessMapConsoleView().dismissCurrentInstrument(this);
        }
    }

    @Override
    protected void mouseMovedLogic(MouseEvent e) {
        // Outside the grid this becomes null, and draw then shows no target.
        _hoverCell = resolveLocation_Cell(e, false);

        accessMapView().repaint_Instrument();
    }

    @Override
    protected void mouseDraggedLogic(MouseEvent e) {
        _hoverCell = resolveLocation_Cell(e, false);

        accessMapView().repaint_Instrument();
    }

    @Override
    public MapInstrumentDropBar_Abstract buildDropBar() {
        MapInstrumentDropBar_Message dropBar = new MapInstrumentDropBar_Message(this, true);
        dropBar.assignMessage("Change to map and click to drop creature(s)");

        return dropBar;
    }

    @Override
    public void draw(Graphics2D graphics, GenericMapView gmv) {
        if (_hoverCell != null)
            D20ImageEffects.drawTarget(graphics, gmv, _hoverCell);
    }
}
