/*
 * Measures a straight-line distance between two map cells with a click and drag. Pressing records
 * the start cell, dragging records the end cell and hides the hover marker, and releasing clears
 * both points again. draw and updateDropBar read the same three points: with a full start/end pair
 * they show the vector and its distance, otherwise a hover marker and the help text.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JToggleButton;

public class MapInstrument_Ruler extends MapInstrument_Default {
	private MapInstrumentDropBar_Message messageBar;
	private Point hoverLocation, startLocation, endLocation;
	/**
	 * Deselected by cancel so the toolbar button follows the instrument being dismissed.
	 */
	private final JToggleButton toggleButton;

	public MapInstrument_Ruler(GenericMapView view, JToggleButton toggleButton) {
		super(view);
		this.toggleButton = toggleButton;
		// Leaves hoverLocation alone; it starts out null from the field default.
		clearPoints();
	}

	@Override
	public String getName() {
		return "Ruler";
	}

	@Override
	public boolean cancel() {
		this.toggleButton.setSelected(false);
		return true;
	}

	private static String helpText() {
		return "Click and drag to measure a linear distance";
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		// updateDropBar writes into this bar, so buildDropBar must run before the first drop-bar
		// update.
		this.messageBar = new MapInstrumentDropBar_Message(this, true);
		messageBar.assignMessage(helpText());
		return messageBar;
	}

	private void clearPoints() {
		this.startLocation = null;
		this.endLocation = null;
	}

	@Override
	protected void leftPressedLogic(MouseEvent e) {
		this.startLocation = resolveLocation_Cell(e, true);
	}

	@Override
	protected void leftReleasedLogic(MouseEvent e) {
		clearPoints();
		accessMapView().refresh();
	}

	@Override
	protected void mouseMovedLogic(MouseEvent e) {
		this.hoverLocation = resolveLocation_Cell(e, true);
		accessMapView().repaint_Instrument();
	}

	@Override
	protected void mouseDraggedLogic(MouseEvent e) {
		// While dragging, the end point drives drawing, so the hover marker is dropped.
		this.hoverLocation = null;
		this.endLocation = resolveLocation_Cell(e, true);
		accessMapView().refresh();
	}

	@Override
	public void draw(Graphics2D g2, GenericMapView view) {
		// A complete measurement takes precedence; the hover marker shows only when no start/end
		// pair exists.
		if (startLocation != null && endLocation != null)
			D20ImageEffects.drawTargetVector(g2, view, startLocation, endLocation);
		else if (hoverLocation != null)
			D20ImageEffects.drawOriginOfVector(g2, view, view.getCellBounds(hoverLocation));
	}

	@Override
	public void updateDropBar() {
		if (startLocation != null && endLocation != null) {
			AbstractApp app = accessMapView().accessApp();
			// The count of diagonal steps depends on the app's diagonal setting, so the same two
			// cells can give different totals.
			int totalDistance = MapObjectMovementModel.resolveDistance(startLocation, endLocation, app.accessCountDiagonalAsExtra());
			messageBar.assignMessage("Distance " + app.formatUnits(totalDistance));
		} else {
			String message = helpText();
			// The message is reassigned only when it differs, so repeated updates with no
			// measurement leave the bar untouched.
			if (!messageBar.accessMessage().equals(message))
				messageBar.assignMessage(message);
		}
	}
}
