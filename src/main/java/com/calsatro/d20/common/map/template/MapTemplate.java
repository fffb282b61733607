package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A template's area is its set of cells. Origin, vector and mode describe the shape that produced
 * them.
 */
public final class MapTemplate implements Serializable {
	/**
	 * The value the class had before the id, width and duration flag, so that stored maps still
	 * read.
	 */
	private static final long serialVersionUID = 5429910071418377995L;

	private HashSet<Point> cells = new HashSet<Point>();
	
	private boolean visible = true;
	
	private Point origin = new Point(0,0);
	
	// Vector dictates the size of the template (width/height for boxes, radius in x for bursts).
	private Point vector = new Point(4,0);
	
	private Color color;
	
	private String name = "Template";
	
	/**
	 * With the default vector (4,0), a new template is a burst of radius 4.
	 */
	private int mode = MapTemplate.Modes.BURST;

	private String id;

	private int width;

	private boolean useDuration;
	
	/** Paints every cell of this template in its color. */
	public void paintImmediate(Graphics2D g, GenericMapView view) {
		g.setColor(this.color);
		Iterator<Point> itr = cells.iterator();
		while (itr.hasNext()) {
			Point point = itr.next();
			Rectangle cellBounds = view.getCellBounds(point.x, point.y);
			g.fillRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
		}
	}
	
	/* Does not check whether the cell lies on the map; callers must do so. */
	public void toggleCell(Point cell) {
		// Toggling means adding the same cell twice removes it. The flood methods clear first, so
		// each cell is visited once.
		if( cells.contains(cell))
			cells.remove(cell);
		else
			cells.add(cell);
	}

	public void clear() {
		cells.clear();
	}

	public boolean isCellCovered(Point clickLocation) {
		return cells.contains(clickLocation);
	}

	/**
	 * @return This call is mostly used to investigate all cells, for collision detection; do not modify this collection!
	 */
	public Set<Point> accessCells() {
		// Read-only view of the current set. It reflects later toggles, but not a set swapped in
		// by setCells.
		return Collections.unmodifiableSet(cells);
	}
	
	public void setVisible(boolean b) {
		this.visible = b;
	}

	public boolean isVisible() {
		return visible;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getMode() {
		return mode;
	}
	
	public Point getOrigin() {
		return origin;
	}
	
	public Point getVector() {
		return vector;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setOrigin(Point origin) {
		this.origin = origin;
	}
	
	public void setVector(Point vector) {
		this.vector = vector;
	}

	public void setVector(int x, int y) {
		this.vector = new Point(x, y);
	}

	/**
	 * Set on a template a feature places, to tell it apart from the copies of the same template.
	 */
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The breadth of a box or line a feature places.
	 */
	public int getWidth() {
		return this.width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Whether a template a feature placed stays on the map while the feature lasts.
	 */
	public boolean isUseDuration() {
		return this.useDuration;
	}
	
	/**
	 * Shape codes stored in mode. Pickup ignores any other value.
	 */
	public static class Modes {
		public static final int BURST = 0;
		
		public static final int CONE = 1;
		
		public static final int SQUARE = 2;
		
		public static final int BOX = 3;
		
		public static final int LINE = 4;
	}

	@Deprecated
	public void setCells(HashSet<Point> shape) {
		this.cells = shape;
		
	}
	@Deprecated
	public HashSet<Point> getCells( ) {
		return this.cells;
		
	}

	public String getName() {
		return this.name;
	}

	public void setName(String n) {
		this.name = n;		
	}
}
