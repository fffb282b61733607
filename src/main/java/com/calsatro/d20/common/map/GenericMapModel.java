/*
 * Describes a map through its identifier, size, two floor grids of shorts, the creatures, items,
 * walls, templates and markers on it, its grid, canvas and mask colours, and its fog-of-war
 * polygons and grid, and extends Named.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.lorbenix.common.control.Named;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public interface GenericMapModel extends Named {
	Long getUIN();

	Dimension getSize();

	short[][] peekFloor();

	short[][] peekFloor0();

	ArrayList<AbstractCreatureInPlay> getCreatures();
	
	/**
	 * Looks up one creature by map point, typed as the creature model rather than the in-play type
	 * that the creature list holds.
	 */
	GenericCreatureModel getCreature(Point target);

	ArrayList<? extends PublicItemInPlay> getItems();

	PublicItemInPlay getItem(Point target);
	
	/**
	 * Unlike the single-item lookup above, this returns a list of the items at the point.
	 */
	ArrayList<? extends PublicItemInPlay> getItems(Point target);

	ArrayList<GenericMapWall> getWalls();

	AutoScalingImageBundle accessBundle_AutoScalingImage();

	ArrayList<MapTemplate> getTemplates();

	List<MapMarker> accessMarkers();

	void creatureToFront(AbstractCreatureInPlay creature);
	
	void creatureToBack(AbstractCreatureInPlay creature);
	
	Color getGridColor();
	
	Color getCanvasColor();
	
	Color getMaskColor();
	
	LinkedList<Polygon> getFOWPolygons();

	boolean isHideNegativeSpace();

	boolean[][] peekEasyFOW();
}
