/*
 * Draws a wall as a doorway. A horizontal or vertical segment gets short wall stubs at each end
 * and a rectangle between them, filled in the closed-door colour and outlined in the wall colour.
 * A diagonal segment falls back to the plain wall line. Both paths draw on a copy of the graphics
 * context and dispose of it, so stroke and colour changes do not reach the caller.
 */
package com.calsatro.d20.common.map.wall;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public class GenericMapDoor extends GenericMapWall {
	protected Color _colorDoorClosed;
	{
		this._colorDoorClosed = D20LF.C.paper();
	}

	/**
	 * Copies only the coordinates; both colours start at their defaults.
	 */
	public GenericMapDoor(GenericMapWall wall) {
		this(wall._x1, wall._y1, wall._x2, wall._y2);
	}

	public GenericMapDoor(int x1, int y1, int x2, int y2) {
		super(x1, y1, x2, y2);
	}
	
	public GenericMapDoor() {
		//same as parent
	}

	@Override
	public String getName() {
		return "Door";
	}

	public Color getColor_Door_Closed() {
		return this._colorDoorClosed;
	}

	public void setColor_Door_Closed(Color colorDoorClosed) {
		// Like setColor_Wall, this stores an opaque copy.
		this._colorDoorClosed = new Color(colorDoorClosed.getRGB());
	}

	@Override
	public void draw(Graphics2D g2d, GenericMapView mapView, boolean standardRender) {
		g2d = (Graphics2D) g2d.create();
		int pixelsPerCell_cache = mapView.accessState().getPixelsPerCell();
		g2d.setStroke(new BasicStroke(Math.max(1, pixelsPerCell_cache / 10)));
		if (standardRender) {
			g2d.setColor(this._colorWall);
		}
		// Example at 40 pixels per cell: gap and thickness are 8 and the stroke is 4; a horizontal
		// wall from x 0 to 80 gets stubs 0–8 and 72–80 and a 64 by 16 box centred on the line.
		int gap = (int) (pixelsPerCell_cache * 0.2f);
		int thickness = (int) (pixelsPerCell_cache * 0.2f);

		Point startVertex = mapView.getVertex(this._x1, this._y1);
		Rectangle shape;
		Point endVertex = mapView.getVertex(this._x2, this._y2);
		// A zero-length wall passes this test first.
		if (isHorizatonal()) {
			// Ordering the ends lets gap1 and gap2 be measured inward from the left or top end.
			if (startVertex.x > endVertex.x) {
				int temp = endVertex.x;
				endVertex.x = startVertex.x;
				startVertex.x = temp;
			}
			int gap1 = startVertex.x + gap;
			g2d.drawLine(startVertex.x, startVertex.y, gap1, startVertex.y);
			int gap2 = endVertex.x - gap;
			g2d.drawLine(endVertex.x, startVertex.y, gap2, startVertex.y);
			shape = new Rectangle(gap1, startVertex.y - thickness, gap2 - gap1, thickness * 2);
		} else if (isVertical()) {
			if (startVertex.y > endVertex.y) {
				int temp = endVertex.y;
				endVertex.y = startVertex.y;
				startVertex.y = temp;
			}
			int gap1 = startVertex.y + gap;
			g2d.drawLine(startVertex.x, startVertex.y, startVertex.x, gap1);
			int gap2 = endVertex.y - gap;
			g2d.drawLine(startVertex.x, endVertex.y, startVertex.x, gap2);
			shape = new Rectangle(startVertex.x - thickness, gap1, thickness * 2, gap2 - gap1);
		} else {
			super.draw(g2d, mapView, standardRender);
			g2d.dispose();
			return;
		}
		if (standardRender) {
			g2d.setColor(this._colorDoorClosed);
		}
		g2d.fillRect((int) shape.getBounds2D().getX(), (int) shape.getBounds2D().getY(), (int) shape.getBounds2D().getWidth(), (int) shape.getBounds2D().getHeight());
		if (standardRender) {
			g2d.setColor(this._colorWall);
		}
		// Taking one off the width and height keeps the outline on the filled area's own pixels.
		g2d.drawRect((int) shape.getBounds2D().getX(), (int) shape.getBounds2D().getY(), (int) shape.getBounds2D().getWidth() - 1, (int) shape.getBounds2D().getHeight() - 1);
		g2d.dispose();
	}
}
