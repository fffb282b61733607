/*
 * Targets a single grid cell on a named map. It is always visible, its footprint is the 1 by 1
 * rectangle at that cell, and its image is a blank 10 by 10 ARGB image.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Image;
import java.awt.Rectangle;

public class Target_Cell extends Target_Abstract 
	{	
	private int x;
	private int y;
	private String mapName;
	
	public Target_Cell( int xGrid, int yGrid, String mapName ) 
		{
		this.x = xGrid;
		this.y = yGrid;
		this.mapName = mapName;
		}
	
	public String declareName()
		{ return "the ground"; }

	public Image declareImage( ImageProvider imgCache )
		{ return JAdvImageFactory.newImageARGB(10, 10); }

	public int getTargetX() { return this.x; }
	public int getTargetY() { return this.y; }
	public String getMapName(){ return this.mapName; }
	
	public boolean isVisible(){return true;}

	public Rectangle accessFootprint()
		{ return new Rectangle(this.x, this.y, 1, 1);}
	}
