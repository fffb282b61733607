/*
 * Moves a group of creatures onto the map now shown, keeping their spacing. The constructor
 * records each creature's position relative to the first creature. Mouse moves and drags track a
 * hover cell, which draw marks as a target. A left release on a grid cell takes each creature off
 * its old map unless it is in limbo, adds it to the shown map, places it at the clicked cell plus
 * its stored offset, and then dismisses the instrument.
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
	private List _creatures;
	private Point _hoverCell;
	private ArrayList _offsets;

	public MapInstrument_CreatureTransfer(DM parent, List creatures) {
		super(parent.accessMapView());
		_dm = parent;
		_creatures = creatures;
		// Offsets run parallel to _creatures in iteration order, and the first entry is (0,0)
		// because the first creature is the reference. The list must be non-empty, or the first
		// next() throws. For example, a first creature at (5,5) and a second at (7,4) give the
		// offsets (0,0) and (2,-1).
		_offsets = new ArrayList(_creatures.size());
		_offsets.add(new Point(0, 0));
		Iterator memberIterator = creatures.iterator();
		Point relative = ((CreatureInPlay) memberIterator.next()).getLocation();
		while (memberIterator.hasNext())
		{
			Point iPoint = ((CreatureInPlay) memberIterator.next()).getLocation();
			_offsets.add(new Point(iPoint.x - relative.x, iPoint.y - relative.y));
		}
	}

	@Override
	public String getName() {
		return "Creature Transfer";
	}

	public boolean cancel() {
		return true;
	}

	protected void leftPressedLogic(MouseEvent e) {
	}

	protected void leftReleasedLogic(MouseEvent e) {
		Point cell = this.resolveLocation_Cell(e, false);
		if (cell != null)
		{
			GenericMapView mapView = this.accessMapView();
			DMMapModel dmMapModelSubscription = (DMMapModel) mapView.accessMap();
			for (Iterator index2 = _creatures.iterator(); index2.hasNext();)
			{
				CreatureInPlay iMember2 = (CreatureInPlay) index2.next();
				if (!iMember2.inLimbo())
				{
					try
					{
						this._dm.accessMaps().getMapByUIN(iMember2.getMapUIN()).removeCreature(iMember2);
					}
					catch (Exception exc)
					{
						LoggingManager.severe(MapInstrument_CreatureTransfer.class, "Failed to remove creature: " + iMember2 + " from map: " + iMember2.getMapName());
					}
				}
				// The creature is placed at (0,0) here only so that it is on the map, and its real
				// cell is set in the next loop.
				dmMapModelSubscription.addCreature(iMember2, new Point(0, 0));
			}
			// Offsets are read in step with _creatures, so the list must keep the same order and
			// size it had when the constructor ran.
			Iterator iterator = _offsets.iterator();
			for (Iterator iterator2 = _creatures.iterator(); iterator2.hasNext();)
			{
				CreatureInPlay member = (CreatureInPlay) iterator2.next();
				Point destination = new Point(cell);
				Point offset = (Point) iterator.next();
				// For example, a click on (10,10) with the offset (2,-1) gives the destination
				// (12,9).
				destination.translate(offset.x, offset.y);
				mapView.assignMobLocation(member, destination);
			}
			mapView.refresh();
			// The instrument dismisses itself only after a drop; a release off the grid leaves it
			// active.
			mapView.accessApp().accessMapConsoleView().dismissCurrentInstrument(this);
		}
	}

	protected void mouseMovedLogic(MouseEvent e) {
		this._hoverCell = this.resolveLocation_Cell(e, false);
		this.accessMapView().repaint_Instrument();
	}

	protected void mouseDraggedLogic(MouseEvent e) {
		this._hoverCell = this.resolveLocation_Cell(e, false);
		this.accessMapView().repaint_Instrument();
	}

	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_Message iDropBar = new MapInstrumentDropBar_Message(this, true);
		iDropBar.assignMessage("Change to map and click to drop creature(s)");
		return iDropBar;
	}

	public void draw(Graphics2D g2d, GenericMapView mapView) {
		if (this._hoverCell != null)
		{
			D20ImageEffects.drawTarget(g2d, mapView, _hoverCell);
		}
	}
}
