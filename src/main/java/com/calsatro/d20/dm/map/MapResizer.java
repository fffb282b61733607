/*
 * Grows a DM map to a larger size and shifts all its content by one offset. The offset comes from
 * a Mode that says which edge or corner keeps the old content, or centres it. resize rebuilds both
 * floor grids and then moves creatures, items, images, walls, fog-of-war polygons, templates and
 * markers by that same offset. It returns the offset so the caller can move anything else that is
 * tied to the old origin.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public final class MapResizer
{
	private MapResizer()
	{
		// DO NOT CALL
	}
	
	/**
	 * Enlarge the Map to the given size, placing the old content according to the mode.
	 * 
	 * @return Translation of the original origin (Point[0,0]), or null if the size is unchanged
	 * 
	 * @throws UserVisibleException if the new size is smaller than the current one
	 */
	public static Point resize(DMMapModel model, Dimension newDim, Mode mode) throws UserVisibleException
	{
		// Checks each dimension on its own, so growing the width while shrinking the height is
		// refused.
		Dimension currentDim = model.getSize();
		if(newDim.width<currentDim.width || newDim.height<currentDim.height)
			throw new UserVisibleException("Currently resizing may only be used to make a Map larger.");
		
		// An unchanged size returns before anything in the model is touched.
		if(newDim.equals(currentDim))
			return null;
		
		// Every translate step below must use this same offset, or the content would no longer
		// line up with the shifted floor.
		Point offset = computeOffset(mode, newDim, currentDim);
		
		// Both floor layers are rebuilt the same way, so they keep matching cell for cell.
		short[][] side0OldC = model.peekFloor();
		model.pokeFloor(resizeGrid(side0OldC, newDim, offset));
		
		short[][] side1OldC = model.peekFloor0();
		model.pokeFloor0(resizeGrid(side1OldC, newDim, offset));
		
		translateCreatures(model, offset);
		
		translateItems(model, offset);
		
		translateImages(model, offset);
		
		translateWalls(model, offset);
		
		translateFow(model, offset);
		
		translateTemplates(model, offset);
		
		translateMarkers(model, offset);
		
		return offset;
	}
	
	/**
	 * Given a mode, decide the offset based on the new size and the old size.
	 */
	private static Point computeOffset(Mode mode, Dimension newSize, Dimension oldSize)
	{
		Point offset = new Point();
		
		//compute offset based on mode.
		
		if(mode.north)
			offset.y = 0;
		else
			if(mode.south)
				offset.y = newSize.height-oldSize.height;
			else // Center.
				offset.y = (newSize.height-oldSize.height)/2;
		
		if(mode.east)
			offset.x = newSize.width-oldSize.width;
		else
			if(mode.west)
				offset.x = 0;
			else // Center.
				offset.x = (newSize.width-oldSize.width)/2;
		
		return offset;
	}
	
	/**
	 * Copies each old row into a new grid shifted by the offset. Cells the old grid does not cover
	 * keep Java's default short value of 0. The offset from computeOffset keeps every target index
	 * inside the new bounds.
	 */
	private static short[][] resizeGrid(short[][] side0OldC, Dimension newDim, Point offset)
	{
		short[][] side0New = new short[newDim.height][newDim.width];
		
		for(int y=0;y<side0OldC.length;y++)
		{
			short[] oldLine = side0OldC[y];
			for(int x=0;x<oldLine.length;x++)
			{
				int ty = y + offset.y;
				int tx = x + offset.x;
								
				short tile = oldLine[x];
				side0New[ty][tx] = tile;
			}
		}
		
		return side0New;
	}
	
	private static void translateCreatures(DMMapModel model, Point offset)
	{
		for(AbstractCreatureInPlay act : model.getCreatures())
			act.translate(offset);
	}
	
	private static void translateItems(DMMapModel model, Point offset)
	{
		for(ItemInPlay item : model.getItems())
			item.translate(offset);
	}
	
	private static void translateImages(DMMapModel model, Point offset)
	{
		for(AutoScalingImage asi : model.accessBundle_AutoScalingImage().accessBundle())
		{
			Rectangle footprint = asi.getFootprint();
			Point oldOrigin = footprint.getLocation();
			Point newOrigin = new Point(oldOrigin.x+offset.x, oldOrigin.y+offset.y);
			asi.setFootprint(new Rectangle(newOrigin, footprint.getSize()));
		}
	}
	
	/**
	 * Each endpoint is moved and then written back with the setter, so the wall gets its new
	 * position whether or not the getter returns a copy.
	 */
	private static void translateWalls(DMMapModel model, Point offset)
	{
		for(GenericMapWall wall : model.getWalls())
		{
			Point from = wall.getFrom();
			from.translate(offset.x, offset.y);
			wall.setFrom(from);
			
			Point to = wall.getTo();
			to.translate(offset.x, offset.y);
			wall.setTo(to);
		}
	}
	
	/**
	 * resetNegativeSpace runs only after every fog polygon has been moved.
	 */
	private static void translateFow(DMMapModel model, Point offset)
	{
		for(Polygon fow : model.getFOWPolygons())
			fow.translateBy(offset.x, offset.y);
		
		model.resetNegativeSpace();
	}
	
	/**
	 * The origin is written back with the setter. The cell points are moved in place through the
	 * collection that accessCells returns.
	 */
	private static void translateTemplates(DMMapModel model, Point offset)
	{
		for(MapTemplate template : model.getTemplates())
		{
			Point origin = template.getOrigin();
			origin.translate(offset.x, offset.y);
			template.setOrigin(origin);
			
			for(Point p : template.accessCells())
				p.translate(offset.x, offset.y);
		}
	}
	
	private static void translateMarkers(DMMapModel model, Point offset)
	{
		for(MapMarker marker : model.accessMarkers())
		{
			marker.setX(marker.getX()+offset.x);
			marker.setY(marker.getY()+offset.y);
		}
	}

	/**
	 * The flags are given in the order north, south, east, west. For example, NE keeps the old
	 * content against the top and right edges.
	 */
	public enum Mode
	{
		NW(true,false,false,true),
		N(true,false,false,false),
		NE(true,false,true,false),
		
		W(false,false,false,true),
		C(false,false,false,false), 
		E(false,false,true, false),
		
		SW(false,true,false,true),
		S(false,true, false,false),  
		SE(false,true,true,false); 

		private static final Mode[] ALL = {NW,N,NE,W,C,E,SW,S,SE};
		
		private boolean north, south, east, west;
		
		Mode(boolean north, boolean south, boolean east, boolean west)
		{
			this.north=north;
			this.south=south;
			this.east=east;
			this.west=west;
		}
	}
}
