/*
 * Lets the user pick creatures on the map by clicking cells. A left release on a cell holding a
 * creature is broadcast through the app's declare-target broadcaster: a single click declares that
 * creature as a target, and a double click sends a double-click notice. Moving or dragging only
 * updates the hovered cell, which draw marks.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class MapInstrument_TargetCell extends MapInstrument_Default {
	private Point hoverPoint;

	public MapInstrument_TargetCell(GenericMapView mapView) {
		super(mapView);
	}

	@Override
	public String getName() {
		return "Target Cell";
	}

	@Override
	protected void leftPressedLogic(MouseEvent e) {
		//Do nothing
	}

	@Override
	protected void leftReleasedLogic(MouseEvent e) {
		Point targetCoord = resolveLocation_Cell(e, false);
		if (targetCoord == null)
			return;

		// Releases over empty cells broadcast nothing.
		AbstractCreatureInPlay creatureInPlay = (AbstractCreatureInPlay) accessMapView().accessMap().getCreature(targetCoord);
		if (creatureInPlay != null) {
			AbstractApp app = accessMapView().accessApp();
			Target_CreatureInPlay target = new Target_CreatureInPlay(creatureInPlay.getUIN(), app.accessGame());
			// In AWT, the first click of a double click arrives with count 1, so a double click
			// declares the target first and then sends the double-click notice; counts above 2 do
			// nothing.
			if (e.getClickCount() == 1)
				app.accessBroadcaster_DeclareTarget().notifyListeners_DeclareTarget(target);
			else if (e.getClickCount() == 2)
				app.accessBroadcaster_DeclareTarget().notifyListeners_DoubleClick();
		}
	}

	@Override
	protected void mouseMovedLogic(MouseEvent e) {
		this.hoverPoint = resolveLocation_Cell(e, false);
		accessMapView().repaint_Instrument();
	}

	@Override
	protected void mouseDraggedLogic(MouseEvent e) {
		// Drags behave like moves, so the marker follows the cursor while a button is held.
		mouseMovedLogic(e);
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_Message messageBar = new MapInstrumentDropBar_Message(this, true);
		messageBar.assignMessage("Click target creature(s)");
		return messageBar;
	}

	@Override
	public boolean cancel() {
		return true;
	}

	@Override
	public void draw(Graphics2D g2, GenericMapView view) {
		if (this.hoverPoint != null)
			D20ImageEffects.drawTarget(g2, view, hoverPoint);
	}
}
