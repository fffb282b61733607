/*
 * Places a rectangular template: the mouse picks a grid vertex, each draw rebuilds the template's
 * cells around it, and a release commits them.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class TemplateMode_Box extends TemplateMode_Abstract {
	private MapTemplate mapTemplate;
	private Point location;

	public TemplateMode_Box(MapInstrument_Template instrument, MapTemplate mt) {
		super(instrument);
		this.mapTemplate = mt;
	}
	
	@Override
	public String formatDropBarMessage() {
		return "Place Box base";
	}

	@Override
	public void pressed(MouseEvent event) {
	}

	@Override
	public void released(MouseEvent event) {
		// Nothing happens until a move has set a location; the cells committed are those from the
		// latest draw, since released does not rebuild them.
		if(this.location!=null) {
			MapInstrument_Template instrument = accessInstrument();
			targetCreaturesBeneath(this.mapTemplate);
			instrument.accessCommands().createTemplate(this.mapTemplate);
			// Returns the instrument to pickup mode after the commit.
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
			floodArea(this.location);
			this.mapTemplate.paintImmediate(d, view);
			int vectorX = vectorX();
			D20ImageEffects.drawTarget(d, view, this.location, vectorX%2==0);
		}
	}

	private int vectorX() {
		return this.mapTemplate.getVector().x;
	}
	
	private int vectorY() {
		return this.mapTemplate.getVector().y;
	}
	
	protected void floodArea(Point center) {
		this.mapTemplate.clear();
		int vectorX = vectorX();
		int vectorY = vectorY();
		// The half sizes round down, so an odd size puts its extra row or column south or east of
		// the vertex.
		int xRadius = (int) (vectorX/(float)2);
		int yRadius = (int) (vectorY/(float)2);
		int north = center.y - yRadius;
		int south = center.y + vectorY - yRadius;
		int east = center.x + vectorX - xRadius;
		int west = center.x - xRadius;
		GenericMapView view = accessMapView();
		// For example, vector (4,3) at vertex (10,10) gives columns 8 to 11 and rows 9 to 11,
		// exactly 4 by 3 cells; cells off the map are left out.
		for(int y = north; y < south; y++) {
			for(int x = west; x < east; x++) { 
				Point baseRadius = new Point(x, y);
				if(view.isCellOnMap(x,y)) {
					this.mapTemplate.toggleCell(baseRadius);						
				}
			}			
		}
	}
}
