/*
 * Places a burst template: the mouse picks a grid vertex, and each draw refills the cells within
 * the radius, read from the vector's x, before painting them. A release declares targets, commits
 * the template and returns to pickup.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class TemplateMode_Burst extends TemplateMode_Abstract {
	private MapTemplate mapTemplate;
	private Point location;

	public TemplateMode_Burst(MapInstrument_Template instrument, MapTemplate mt) {
		super(instrument);
		this.mapTemplate = mt;
	}
	
	@Override
	public String formatDropBarMessage() {
		return "Place burst";
	}

	@Override
	public void pressed(MouseEvent event) {
	}

	@Override
	public void released(MouseEvent event) {
		// Requires a prior move; commits the cells left by the most recent draw.
		if(this.location!=null) {
			MapInstrument_Template instrument = accessInstrument();
			targetCreaturesBeneath(this.mapTemplate);
			instrument.accessCommands().createTemplate(this.mapTemplate);
			instrument.cancel();
		}
	}

	@Override
	public void moved(MouseEvent event) {
		this.location = accessInstrument().resolveLocation_Vertex(event, false);
		accessMapView().repaint_Instrument();		
	}

	@Override
	public void dragged(MouseEvent event) {
		moved(event);
	}
	
	@Override	
	public void draw(Graphics2D d, GenericMapView view) {
		if( this.location!=null ) {
			// The cells are rebuilt on every draw, using the app's diagonal-counting setting for
			// distances.
			floodBurst(this.location, view.accessApp().accessCountDiagonalAsExtra());
			this.mapTemplate.paintImmediate(d, view);
			D20ImageEffects.drawTarget(d, view, this.location, true);
		}
	}

	private int radius() {
		return this.mapTemplate.getVector().x;
	}
	
	/* Measuring from the ACTUAL point (cellMouse), populate the template centered on that cellMouse */
	private void floodBurst(Point cellMouse, boolean countDaigonalAsExtra) {
		this.mapTemplate.clear();
		int radius = radius();
		int north = cellMouse.y - radius;
		// The candidate square spans 2 times radius cells each way, starting radius before the
		// vertex; with radius 2 at (10,10) that is rows and columns 8 to 11, and a radius of 0
		// yields no cells.
		int south = cellMouse.y - radius + radius*2 - 1;
		int west = cellMouse.x - radius;
		int east = cellMouse.x - radius + radius*2 - 1;
		
		/* Each quadrant measures its distance from the cell at the center vertex nearest to it. */
		int midPointX = cellMouse.x - radius + radius;
		// Both midpoints work out to the vertex itself, splitting the candidate square into four
		// quadrants.
		int midPointY = cellMouse.y - radius + radius;
		
		Point routeTemplateToTopRight = new Point(cellMouse.x, cellMouse.y - 1);
		Point routeTemplateToBottomRight = new Point(cellMouse.x, cellMouse.y);
		Point routeTemplateToTopLeft = new Point(cellMouse.x - 1, cellMouse.y);
		Point routeTemplateToBottomLeft = new Point(cellMouse.x -1, cellMouse.y - 1);
		GenericMapView view = accessMapView();
		
		for(int y = north; y <= south; y++) {
			for(int x = west; x <= east; x++) { 
				Point routeTemplateToPoint;
				if( (x >= midPointX) && (y < midPointY))
					routeTemplateToPoint = routeTemplateToTopLeft;
				else if ( (x >= midPointX) && (y >= midPointY) )
					routeTemplateToPoint = routeTemplateToBottomLeft;
				else if( (x < midPointX) && (y >= midPointY))
					routeTemplateToPoint = routeTemplateToTopRight;
				else // (x < midPointX) && (y < midPointY)
					routeTemplateToPoint = routeTemplateToBottomRight;
				
				Point baseRadius = new Point(x, y);
				// A cell is kept only if it lies on the map and its distance from its quadrant's
				// reference cell is at most the radius; the four reference cells are fixed once,
				// before the loop.
				if(view.isCellOnMap(x,y) && MapObjectMovementModel.resolveDistance(routeTemplateToPoint, baseRadius, countDaigonalAsExtra)<=radius) {
					this.mapTemplate.toggleCell(baseRadius);						
				}
			}			
		}
	}
}
