/*
 * Lets the DM draw or erase walls and doors by dragging between grid vertices. A press sets the
 * anchor vertex, and a release commits one stroke from the anchor to the release vertex. The
 * builder picked by assignToWall or assignToDoor decides whether a wall or a door is added, while
 * erase mode removes walls between the two points. draw marks the hovered vertex, a preview of the
 * stroke and any selected walls in red.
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
	private boolean _erasing;
	private Builder _builder;
	private Point _anchor;
	private Point _end;
	private Point _hover;
	private GenericMapWall[] _selectedWalls;

	public MapInstrument_Draw(DM parent, Console_Draw console) {
		super(parent.accessMapView());
		this._console = console;
		// The instrument starts in erase mode with no builder, so strokes erase and no preview
		// appears until a wall or door is chosen.
		this._erasing = true;
	}

	@Override
	public String getName() {
		return "Draw Walls & Doors";
	}

	@Override
	public boolean cancel() {
		return true;
	}

	@Override
	public Console_Abstract accessLinkedConsole() {
		return this._console;
	}

	@Override
	protected void leftPressedLogic(MouseEvent e) {
		// A press off any vertex clears the anchor, so the following release commits nothing.
		Point newAnchor = this.resolveLocation_Vertex(e, false);
    	if (newAnchor != null) {
			if (!newAnchor.equals(this._anchor))
    		{
				this._anchor = newAnchor;
	    	}
		}
    	else
		{
			this._anchor = null;
		}
	}

	@Override
	protected void leftReleasedLogic(MouseEvent e) {
		// Anchor and end are cleared after the commit, so each press-release pair makes at most
		// one segment.
		this.commitStroke(this.resolveLocation_Vertex(e, false));
		this._anchor = null;
		this._end = null;
		this.accessMapView().repaint_Instrument();
	}

	@Override
	protected void mouseMovedLogic(MouseEvent e) {
		_hover = this.resolveLocation_Vertex(e, false);
		this.accessMapView().repaint_Instrument();
	}

	private void commitStroke(Point vertex) {
		// A zero-length stroke, or one with no anchor, changes nothing in the model but still
		// repaints.
		if (vertex != null && this._anchor != null && !vertex.equals(this._anchor)) 
		{
			this._end = vertex;
			this.applyStroke();
			this._anchor = vertex;
			this.accessMapView().repaint_Instrument();
		} 
		else 
		{
			this.accessMapView().repaint_Instrument();
		}
	}

	@Override
	protected void mouseDraggedLogic(MouseEvent e) {
		this._hover = this.resolveLocation_Vertex(e, false);
		this.accessMapView().repaint_Instrument();
	}

	private void drawPreview(Graphics2D g2d, int acX, int acY, int X5, int Y2) {
		// No preview is shown while there is no builder or when both ends are the same vertex.
		if ((this._builder != null) && ((acX != X5) || (acY != Y2))) {
			this._builder.build(acX, acY, X5, Y2).draw(g2d, accessMapView(), false);
		}
	}

	public void draw(Graphics2D g2d, GenericMapView mapView) {
		// Drawing goes to a copy, so the colour changes here do not leak into the caller's
		// Graphics2D; the finally block disposes of the copy.
		Graphics2D g2d5 = (Graphics2D) g2d.create();
		try {
			if (this._hover != null) {
				Rectangle cellB = mapView.getCellBounds(this._hover.x, this._hover.y);
				// The bounds are shifted back by half a cell to centre the marker on the vertex.
				// For example, a cell at (40,40) of size 20 gives (30,30).
				cellB.x -= cellB.width / 2;
				cellB.y -= cellB.height / 2;
				D20ImageEffects.drawOriginOfVector(g2d5, this.accessMapView(), cellB);
			}
			if ((this._anchor != null) && (this._hover != null)) {
				g2d5.setColor(D20LF.C.Map.guide());
				drawPreview(g2d5, this._anchor.x, this._anchor.y, this._hover.x, this._hover.y);
			}
			if (this._selectedWalls != null) {
				g2d5.setColor(Color.RED);
				for (int i = 0; i < this._selectedWalls.length; ++i)
				{
					this._selectedWalls[i].draw(g2d5, mapView, false);
				}
			}
		} finally {
			g2d5.dispose();
		}
	}

	private void applyStroke() {
		GenericMapView mapView = this.accessMapView();
		DMMapModel modelSubscription = (DMMapModel) mapView.accessMap();
		// Add mode needs a non-null _builder; assignToWall and assignToDoor set both the mode and
		// the builder together.
		if (!this._erasing) {
			modelSubscription.addWall(this._builder.build(this._anchor.x, this._anchor.y, this._end.x, this._end.y));
		} else {
			modelSubscription.removeWall(this._anchor.x, this._anchor.y, this._end.x, this._end.y);
		}

		this._console.refresh();
		// Only the wall layer of the buffer is invalidated.
		mapView.makeBufferDirty_WallsOnly();
	}

	public void assignSelectedWalls(GenericMapWall[] selectedWalls) {
		this._selectedWalls = selectedWalls;
	}

	public void assignToWall() {
		this._erasing = false;
		this._builder = new Builder_Wall();
	}

	public void assignToDoor() {
		this._erasing = false;
		this._builder = new Builder_Door();
	}

	/**
	 * The last builder is kept, so the preview still shows a wall or door shape while erasing.
	 */
	public void assignToEraser() {
		this._erasing = true;
	}

	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_Message iDropBar = new MapInstrumentDropBar_Message(this, true);
		iDropBar.assignMessage("Drag with left button to draw");
		return iDropBar;
	}

	/**
	 * The strategy used both to draw the preview and to build the segment added to the model.
	 */
	private abstract class Builder {

		protected abstract GenericMapWall build(int startX, int startY,
				int endX, int endY);
	}

	private class Builder_Wall extends Builder {

		protected GenericMapWall build(int startX, int startY, int endX, int endY) {
			return new GenericMapWall(startX, startY, endX, endY);
		}
	}

	private class Builder_Door extends Builder {

		protected GenericMapWall build(int startX, int startY, int endX, int endY) {
			return new GenericMapDoor(startX, startY, endX, endY);
		}
	}
}
